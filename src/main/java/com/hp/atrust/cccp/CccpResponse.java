package com.hp.atrust.cccp;

import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CccpResponse
{
	/**
	 * The "crs" bundle is loaded at class initialisation. If it cannot be found, the class fails
	 * to load.
	 */
	private static ResourceBundle	resSE = ResourceBundle.getBundle( "crs" );
	
	protected String	msg;
	protected int		retVal;

	/** Holds values of the form DATAx */
	HashMap[]			hits;
	/** Holds the keys to the attribute values as defined in CCCP-PARAMETERS */
	String[]			keys;
	int					noOfHits;
	int					maxHits;
	
	// Child responses of an extended response
	HashMap				children;
	
	protected CccpResponse()
	{
		super();
		this.noOfHits	= -1;
		this.maxHits	= -1;
		// A response built without XML has retVal -1 and a "not initiated" message.
		this.msg   		= resSE.getString( "msg_CccpResponseNotInitiated" );
		this.retVal		= -1;
	}
	
	protected CccpResponse( Element root ) throws Exception
	{
		super();
		this.noOfHits	= -1;
		this.maxHits	= -1;
		init( root );
	}
	
	protected void init( Element root ) throws Exception
	{
		Element tempElement = root.getChild( "MATCHES" );
		if ( null != tempElement ) {
			String tempString = tempElement.getText();
			noOfHits = Integer.parseInt( tempString );
		}
		
		tempElement = root.getChild( "MAX_MATCHES" );
		if ( null != tempElement ) {
			String tempString = tempElement.getText();
			maxHits = Integer.parseInt( tempString );
		}
		
		tempElement = root.getChild( "CCCP-PARAMETERS" );
		
		if ( null != tempElement ) {
			String tempString = tempElement.getText();
			
			// Only CCCP-PARAMETERS has pipes mapped to commas. The DATAx lines are still split on
			// commas alone.
			if ( 0 <= tempString.indexOf("|") ) {
				Tracer.getInstance().trace( Tracer.INFO, "CCCP Parameters contain pipes !" );
				tempString = tempString.replace('|', ',');
			} // if
							
			ArrayList params = splitString( tempString ); 
			keys = (String[]) params.toArray( new String[ params.size() ] );
			
			// If parameters are present but MATCHES is absent, one hit is assumed.
			if ( -1 == noOfHits ) {
				noOfHits = 1;
			}
		}
		
		// If MAX_MATCHES is absent it equals noOfHits. When both are absent and there are no
		// parameters, both stay -1 and no hits are built.
		if ( -1 == maxHits ) {
			maxHits = noOfHits;
		}
		
		// Hits are built only when 0 < noOfHits <= maxHits. For example, MATCHES 5 with
		// MAX_MATCHES 3 reads no DATAx and leaves hits null.
		if (  ( 0 < noOfHits ) && ( noOfHits <= maxHits ) ) {
			if ( null == keys ) {
				throw new CccpException( "CCCP-PARAMETERS missing" );
			}			
			hits = new HashMap[noOfHits];
			
			for ( int i = 0; i < noOfHits; ++i ) {
				hits[i] = new HashMap();
				// Data tags are 1-based: DATA1 to DATAn.
				tempElement = root.getChild( "DATA" +(i+1) );
				if ( null == tempElement ) {
					String msg = 
						MessageFormat.format(
							resSE.getString( "msg_DataXMissingFromCccpResponse" ),						 
							new Object[] { Integer.toString( i + 1 ) } 
						);
					throw new CccpException( msg );
				}
				
				String tempString = tempElement.getText();
				ArrayList values = splitString( tempString );
				// Perform a simple check on the two.
				if ( keys.length != values.size() )
				{
					Tracer.getInstance().trace( Tracer.ERROR, keys.length + "/" + values.size() + " " + tempString );
					String msg =
						MessageFormat.format(
							resSE.getString( "msg_ParamsAndDataXDiffInCccpResponse" ),
							new Object[] { Integer.toString( i + 1 ) }
						);
					throw new CccpException( msg );
				} // if
				for ( int j = 0; j < keys.length; ++j ) {
					// Key j maps to value j. A repeated key keeps the last column. Keys and values
					// are interned, so equal strings across hits share one instance.
					hits[i].put( keys[j].intern(), ((String)values.get(j)).intern() );
				}				
			}
		}
	}
	
	/**
	 * First determine if it is a CccpResponse.
	 * If so, extract the RETURNVALUE & MESSAGE setting the local
	 * member variables accordingly and then pass it on to the init
	 * routine for further parsing.
	 * @param response	The string containing the response
	 */
	CccpResponse( String response )
	{
		super();
		this.noOfHits	= -1;
		this.maxHits	= -1;
		try
		{
			SAXBuilder doc = new SAXBuilder();
			// External general and parameter entities and the external DTD are switched off, so a
			// DOCTYPE in the response cannot make the parser read other files or URLs.
			doc.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			doc.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			doc.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			Element root = doc.build( new StringReader( response ) ).getRootElement();
								
			// CCCPRESPONSE is mandatory
			String tempString = root.getName();
			boolean simple = tempString.equals( "CCCPRESPONSE" );
			boolean extended = tempString.equals( "EXCCCPRESPONSE" );
			if ( !simple && !extended ) {
				throw new CccpException( resSE.getString( "msg_TagCCCPRESPONSEMissingInCccpResponse" ) );
			}

			// RETURNVALUE is mandatory.
			Element tempElement = root.getChild( "RETURNVALUE" );
			if ( null == tempElement ) {
				throw new CccpException( resSE.getString( "msg_RetValMissingInCccpResponse" ) );
			}				
			tempString = tempElement.getText();
			retVal = Integer.parseInt( tempString );
			
			// MESSAGE is mandatory.
			tempElement = root.getChild( "MESSAGE" );
			if ( null == tempElement ) {
				throw new CccpException( resSE.getString( "msg_MsgMissingInCccpResponse" ) );
			}				
			msg = tempElement.getText();
			
			if ( simple ) {
				init( root );
			} else {
				// Read in the individual child elements and extract data
				List ch = root.getChildren();
				children = new HashMap();
				// Every direct child of EXCCCPRESPONSE becomes an entry keyed by its tag name,
				// including RETURNVALUE and MESSAGE. A repeated tag name keeps only the last
				// child.
				for ( Iterator it = ch.iterator(); it.hasNext(); ) {
					Element el = (Element)it.next();
					CccpResponse cr = new CccpResponse( el );
					// The Element constructor sets neither retVal nor msg, so each child takes
					// them from the parent.
					cr.setRetVal( retVal );
					cr.setMessage( msg );					
					children.put( el.getName(), cr );
				}
			}
		} // try
		catch( Throwable x )
		{
			// Consume the exception & record the error message.
			Tracer.getInstance().traceError( x );
			// Remove any data parsed thus far.
			children = null;
			hits = null;
			// retVal is still 0 here when the failure came before RETURNVALUE was read, or when
			// RETURNVALUE was 0. In that case the error replaces the message. Otherwise the error
			// is appended to the server message.
			if ( 0 == retVal ) { // no problem parsing CR yet?
				retVal = -1;	// Display intermediate problem with retval of -1
				if ( x instanceof CccpException )
					retVal = -10;	// parsing problem with CCCP response
				msg = x.getMessage();
			} else {			 // Concatenate with CR problem.
				msg = msg + "\n" + x.getMessage();
			}
		}
	}	
	
	public Map[] getAllValues()
	{
		if ( null == hits ) {
			// With no hits an empty array is returned, never null.
			return new Map[] {};
		}
		return hits;
	}
	
	public String[] getKeys() {
		return keys;
	}
	
	public int getMaxHits() {
		return maxHits;
	}
	
	public String getMessage()
	{
		return msg;
	}
	
	public int getNoOfHits()
	{
		return noOfHits;
	}
	
	public int getRetVal()
	{
		return retVal;
	}
	
	/**
	 * hits[hitNo] is '0' based, hits for the client start with '1'. 
	 */
	public String getValue( String key, int hitNo )
	{
		if ( ( null == hits ) || ( hitNo < 1 ) || ( hitNo > hits.length ) )
			return null;
		return (String)hits[hitNo-1].get( key  );
	}
	
	public String getValueB64Decoded( String key, int hitNo ) {
		String valueB64 = getValue( key, hitNo );
		// The Base64 basic decoder rejects line breaks, so they are removed first. The key and hit
		// must exist, because getValue returns null otherwise. The result is uppercase hex, e.g.
		// bytes 0x0A 0xFF give "0AFF".
		valueB64 = valueB64.replace("\n", "").replace("\r", "");
		byte[] valueDecoded = Base64.getDecoder().decode( valueB64 );
		
		return DatatypeConverter.printHexBinary(valueDecoded);
	}
	
	public Map getValues( int hitNo )
	{
		if ( ( null == hits ) || ( hitNo < 1 ) || ( hitNo > hits.length ) )
			return null;
		return hits[hitNo-1];
	}
		
	public void setMessage( final String msg )
	{
		this.msg = msg;
	}
	
	public void setRetVal( final int retVal )
	{
		this.retVal = retVal;
	}
	
	/**
	 * Splits the source into tokens separated by a ','.
	 * A token can be quoted with a '"' in which case separators can be accepted.
	 * 
	 * Details on how this is done.
	 * Using simple state automaton
	 * BEFORE = 1
	 *         Find a " - means a quoted string follows, adjust start state=INQUOTE
	 *         Find ',' - means we have an empty string, add it to list.
	 *         Find other - means a simple unquoted string start state=INSIDE
	 * INSIDE = 2
	 *         Find " - reject - quote in unquoted string
	 *         Find ',' - means we have found the token, add to list, state=BEFORE
	 *         Find ' ' - exit word and this may have trailing spaces before we get a comma state=AFTER
	 *         Other - ignore, just add to list later
	 * INQUOTE = 3
	 *         Find " - close quoted string add token to list state=AFTER
	 *         Other - add to string
	 * AFTER = 4
	 *         Find " reject - no quotes allowed here, token already found
	 *         Find ,  set state=BEFORE
	 *         Find ' ' - accept and stay here while we look for a comma
	 *         Other - reject unexpected  characters 
	 * At end:
	 *         If BEFORE then - then ended with a comma, add empty string to list
	 *         If INSIDE - we ended on a token, add to list
	 *         If INQUOTE - this is an error - badly formatted string, quote not closed
	 *         If AFTER - ended with trailing spaces that are ignored.
	 *         
	 * @throws CccpException - thrown if an error is found.
	 */
	protected ArrayList splitString(String source) throws CccpException
	{
		ArrayList list = new ArrayList();
		final boolean debug=false;
		// Define constants - local and private
		final char DELIM  = ',';
		final char QUOTE  = '"';
		final char SPACE  = ' ';
		final char TAB    = '\t';
		
		final int BEFORE = 1;
		final int INSIDE = 2;
		final int INQUOTE= 3;
		final int AFTER  = 4;
		// Start with state BEFORE
		int state = BEFORE;
		// Invalid position, set to zero just in case
		int start = 0;
		
		for (int i=0; i<source.length(); i++) {
			char c = source.charAt(i);
			// Control characters other than whitespace are rejected. Tab, CR and LF pass this
			// check.
			if ((c<' ') && ! Character.isWhitespace(c))
				throw new CccpException("Error in CCCPRESPONSE: invalid character "+(int)c+" at position "+i);
			switch (state) {
				case BEFORE:{
					switch (c) {
						case SPACE:
						case TAB:{
							break;
						}
						case QUOTE:{
							state=INQUOTE;
							start=i+1;// Skip the quote
							break;
						}
						case DELIM:{
							// An empty field gives an empty string, e.g. "a,,b" gives ["a", "",
							// "b"].
							list.add("");
							start=i;
							break; // Stays in state BEFORE - wait for next comma
						}
						default:{
							state=INSIDE;
							start=i;//Include this character in the token
							break;
						}
					}
					break;
				}
				case INSIDE:{
					switch (c) {
						case SPACE:
						case TAB:{
							// Got to end, ditch trailing spaces
							state = AFTER;
							list.add(decode(source.substring(start,i)));
							break;
						}
						case QUOTE:{
							throw new CccpException("Error in CCCPRESPONSE: found quote inside unquoted element "+source);
						}
						case DELIM:{
							// Found dividing comma
							state = BEFORE;
							list.add(decode(source.substring(start,i)));
							break;
						}
						default:{
							break;// Part of the token, added later
						}
					}
					break;
				}
				case INQUOTE: {
					switch(c) {
						case QUOTE:{
							state=AFTER;
							// decode trims, so spaces inside quotes at either end are lost, e.g.
							// "\" a \"" gives "a".
							list.add(decode(source.substring(start,i)));
							break;
						}
						default:{
							// Keep going with INQUOTE state
							break;
						}
					}
					break; // INQUOTE
				}
				case AFTER:{
					switch (c) {
						case SPACE:
						case TAB:{
							break; // Jump spaces and wait for delim
						}
						case QUOTE: {
							throw new CccpException("Error in CCCPRESPONSE: found unexpected quote after element "+source);
						}
						case DELIM: {
							// Just jump back to BEFORE - might find more spaces then we need to keep looking for a delimiter
							state=BEFORE;
							break;
						}
						default: {
							throw new CccpException("Error in CCCPRESPONSE: found unexpected character "+c+" after element in "+source);
						}
					}
					break;
				}
			}
		}
		// Exited for loop,
		switch (state) {
			case BEFORE: {
				// Ended with comma
				list.add("");
				break;
			}
			// A token running to the end of the source has not been added yet, so it is added
			// here.
			case INSIDE: {
				// Missed last token when encountered end of string - ie no trailing space
				// so include it here
				list.add(decode(source.substring(start)));
				break;
			}
			case INQUOTE: {
				throw new CccpException("Error in CCCPRESPONSE: quoted element not terminated in "+source);
			}
		}
		return list;
	}
	
	/**
	 * For display on a console when developing jobs.
	 */
	public String toString()
	{		
		StringBuffer buf = new StringBuffer( "Message: " );
		buf.append( getMessage() ); buf.append( '\n' );
		buf.append( "RetVal: " ); buf.append( retVal ); buf.append( '\n' );		
						
		// -1 means the count was never set, so it is not printed.
		if ( -1 != maxHits ) {
			buf.append( "MaxHits: " );
			buf.append( getMaxHits() );
			buf.append( '\n' );
		}
		if ( -1 != noOfHits ) {
			buf.append( "NoOfHits: " );
			buf.append( getNoOfHits() );
			buf.append( '\n' );
		}
		if ( null != keys ) {
			buf.append( "Keys: " );
			for ( int i = 0; i < keys.length; ++i ) {
				if ( 0 < i ) 
					buf.append( ',' );
				buf.append( keys[i] );
			}
			buf.append( '\n' );
			if ( 0 < noOfHits ) {
				for ( int i = 1; i <= noOfHits; ++i ) {
					buf.append( "Hit" + i  + ": " );
					for ( int j = 0; j < keys.length; ++j ) {
						if ( 0 < j ) 
							buf.append( ',' );
						buf.append( getValue(keys[j],i) );
					}
					buf.append( '\n' );
				}
			}
		}		
		return buf.toString();
	}

	public CccpResponse getChild( String id ) {
		if ( null == children ) {
			return null;
		}
		return (CccpResponse)children.get( id );
	}
	
	/**
	 * Double quotes " and single quote ' are sent from the server as &#168; and &#180; (see ISO8859-1)
	 * Those values are converted here back to normal characters. After having been translated by the
	 * org.jdom.input.SAXBuilder.
	 * @param s The server's string
	 * @return The client string thats associated with this string.
	 */
	public static String decode( String s ) {
		return s.trim().replace( (char)168 /*¨*/, '"' ).replace( (char)180 /*´*/, '\'' );
	}
}
