/*
 * Holds an RO's certificate, token slot, PKCS#11 attributes and private key as public, mutable
 * fields; toString prints them with one attribute per indented line.
 */
package com.hp.atrust.crs;

import com.hp.pkcs11.Attribute;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class RO
{
    public X509Certificate cert;
    public int slot;
    public Attribute[] attr;
    public PrivateKey key;
    
    public RO( X509Certificate cert, int slot, Attribute[] attr, PrivateKey key)
    {
        this.cert = cert;
        this.slot = slot;
        this.attr = attr;
        this.key = key;
    }
    
    public String toString()
    {
        String s = "RO: Slot: "+slot+"\n    Cert: "+cert+"\n    Key: "+key+"\n    Attr: ";
        // A null attribute array prints only the header.
        if ( null != attr)
            for ( int i = 0; i < attr.length; ++i)
                s += attr[ i]+"\n          ";
        
        return s;
    }
}
