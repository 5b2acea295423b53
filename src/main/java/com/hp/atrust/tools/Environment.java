/*
 * Holds configuration as Properties, with typed getters that fall back to defaults. Configuration
 * can be split into sub-nodes by key prefix. Numbered lists are built from keys of the form
 * prefix.subkey.N. Before parsing, every backslash in the file is rewritten to a slash, so
 * Properties never sees backslash escapes. getList merges its defaults with the node taken from
 * CommonData, orders the entries by their trailing number, and reads each cell back through
 * getString.
 */
package com.hp.atrust.tools;

import com.hp.atrust.explorer.CommonData;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/** 
 * Verwaltet die Konfigurationseinstellungen.
 */
public class Environment extends Properties {
  public void load(String file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    // The buffer is sized by available(), and one read fills it with the file contents.
    byte buffer[] = new byte[fis.available()];
    fis.read(buffer);
    
    // Backslashes durch Slashes ersetzen.
    for( int i=0; i<buffer.length; i++)
      if( '\\' == buffer[i] ) buffer[i]='/';
    
    ByteArrayInputStream bais=new ByteArrayInputStream(buffer);

    try {
      // Properties.load(InputStream) decodes the bytes as ISO 8859-1.
      load(bais);
    }
    finally {
      fis.close();
      bais.close();      
    }
  }

  
  /**
   * Only the default goes through replaceInstallDir; a stored value is returned unchanged.
   */
  public String getString(String key, String def) {
    if (null != def)
      def = CommonData.getInstance().replaceInstallDir(def);
    return getProperty(key, def);
  }

  /**
   * A missing or non-numeric value makes parseInt throw, and def is kept: "12" yields 12, while
   * "abc" yields def.
   */
  public int getInt(String key, int def) {
    String s = getProperty(key);
    try {
      def= Integer.parseInt(s);
    }
    catch(Throwable e) {}
    return def;
  }

  
  /** 
   * Liest einen boolschen Wert.
   * @param key Der Bezeichner des Wertes
   * @return true wenn der Wert "true" oder "1" ist, 
   *        sonst false oder def, falls der Wert nich gesetzt ist.
   */
  public boolean getBool(String key, boolean def) {
    // A missing key leaves s null, and the resulting exception keeps def. Any value other than
    // "true" or "1", such as "yes", gives false.
    String s = getProperty(key);
    try {
      def= (s.equalsIgnoreCase("true")||s.equalsIgnoreCase("1"));
    } 
    catch( Throwable e ) {}
    return def;
  }
  
  /**
   * Orders keys by the integer after their last dot, or by the whole string when there is no dot,
   * so "2" sorts before "10". Non-numeric keys compare as 0, which a TreeSet treats as equal, so
   * it keeps only the first of them.
   */
  private class keyComparator implements Comparator{
    @Override
    public int compare(Object o1, Object o2){
      try{
        int pos1=((String)o1).lastIndexOf('.');
        String s1 = ((String)o1).substring(pos1+1);
        Integer i1 = new Integer(s1);
        
        int pos2=((String)o2).lastIndexOf('.');
        String s2 = ((String)o2).substring(pos2+1);
        Integer i2 = new Integer(s2);
        return i1.intValue()-i2.intValue();
      }
      catch (Exception e) {
        return 0;
      }
    }
  }
  
  /** 
   * Liest eine "Liste" ein.<br>
   * Die Unterschlüssel müssen durch Punkte abgeteilt sein.<br>
   * Beispiel:<br>
   * elem.1.ignot=wizards.epe-1.wButton
   * elem.1.icon=wizards.epe-1.icon
   * elem.1.action=com.hp.atrust.actions.WizardStartAction
   * 
   * @param key Der erste Teil des Bezeichners der Liste
   * @param subkeys Die Unterschlüssel der Listeneinträge
   * @param def Default Werte
   */
  public String[][] getList(String key, String[] subkeys, String[][] def) {

    CommonData commonData=CommonData.getInstance();
    String[][] l=null;
    
    // Default-Werte übernehmen, installDir ersetzen
    
    Environment myEnv = new Environment();

    if( null != def ) {
      for( int i=0; i<def.length; i++) {
        for( int j=0; j<def[i].length; j++) {
          // Defaults are stored as subkey.N, with N counting from 1. For example, def {{"a","b"}}
          // with subkeys {icon, action} gives icon.1=a and action.1=b.
          myEnv.setProperty(subkeys[j]+"."+(i+1), commonData.replaceInstallDir(def[i][j]));
        }
      }
    }

    Environment conf = commonData.getNode(key,true);
    // The entries taken from CommonData are added after the defaults, so they replace any default
    // with the same subkey and number.
    myEnv.putAll(conf);
    // Only numbers present for the first subkey become rows, keyed here by the bare number.
    Environment rootEnv = myEnv.getNode(subkeys[0],false);
    
    TreeSet tset = new TreeSet(new keyComparator());
    tset.addAll(rootEnv.keySet());
    // Lösche leere Sub Keys !
    Iterator keysIt = tset.iterator();
    // A row whose first-subkey value is empty is dropped, which lets the configuration hide a
    // default row.
    while(keysIt.hasNext())
      if("".equals(rootEnv.getProperty((String)keysIt.next())))
        keysIt.remove();
    
    keysIt = tset.iterator();
    
    l=new String[tset.size()][subkeys.length];
    int i=0;
    while (keysIt.hasNext()) {
      String nr=(String)keysIt.next();
      for( int j=0; j<subkeys.length; j++ ) {
        // Subkeys missing for a row yield null cells. For example, a configured icon.2=c with the
        // defaults above gives the second row {c, null}.
        l[i][j]=myEnv.getString(subkeys[j]+"."+nr,null);
      }
      i++; 
    } 
    return l;
  }
  
  public Environment getNode(String prefix) {
    return getNode(prefix,null,true);
  }

  public Environment getNode(String prefix, boolean remove) {
    return getNode(prefix,null,remove);
  }
  
  /**
   * Returns the entries under prefix, with the prefix stripped and optionally renamed. For
   * example, with prefix "ro", "ro.key.label" becomes "key.label", or "sgn.key.label" when
   * newPrefix is "sgn". A null prefix gives an empty result.
   */
  public Environment getNode(String prefix, String newPrefix, boolean remove) {
    Environment ret = new Environment();
    if (null == prefix)
      return ret;
    
    if (!prefix.endsWith("."))
      prefix = prefix+".";
    int prelen = prefix.length();
    
    // With remove, iteration runs over a HashMap copy, so removing keys from this does not break
    // the iterator.
    Map cpy = this;
    if (remove) {
      cpy=new HashMap();
      cpy.putAll(this);
    }
    
    for (Iterator it = cpy.keySet().iterator(); it.hasNext();) {
      String k = (String)it.next();
      if (k.startsWith(prefix)){
        String key = k.substring(prelen,k.length());
        if (null != newPrefix)
          key = newPrefix+"."+key;
        
        // The value is read from this before the key is removed.
        ret.setProperty(key,getProperty(k));
        if (remove)
          remove(k);
      }        
    }
    
    return ret;
  }
}
