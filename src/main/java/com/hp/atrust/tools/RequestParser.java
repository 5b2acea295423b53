package com.hp.atrust.tools;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.common.Pkcs10Request;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.SexCode;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.dialogs.panels.ComboItem;
import com.hp.atrust.explorer.CommonData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Class to parse enrollment files.
	*/
public class RequestParser
{
	/**
	 * Each element is Object[]{section name, Vector of String[]{name, value}}, kept in file order.
	 */
	protected Vector data = new Vector();

	protected Map sig = new HashMap();
	protected Map card = new HashMap();

	/**	The PEM encoded certificate request */
	protected String request = null;

	public RequestParser(File f) throws Exception
	{
		Vector v = new Vector();

		FileReader r = new FileReader(f);
		char[] c = new char[8192];
		int len=0;
		StringBuffer sb = new StringBuffer();

		try
		{
			// The file is read in chunks of at most 8192 characters until its end.
			while ((len = r.read(c, 0, c.length)) != -1)
				sb.append(c, 0, len);
		}
		finally
		{
			r.close();
		}
		String s = sb.toString();

		// CR, LF and CR LF each end a line; blank lines reach parse() as empty strings.
		String[] lines = s.split("\r\n|\r|\n", -1);
		for (int i=0; i<lines.length; i+=1)
			v.add(lines[i]);

		parse(v);

		// Every moveTo call removes the consumed entry, so whatever remains in the sections is
		// what getUnusedMessage() lists.
		v = getSection("Antragsteller");
		moveTo(sig, Sig.GIVEN_NAME, v, "Vorname");
		moveTo(sig, Sig.SURNAME, v, "Zuname");
		moveTo(sig, Sig.CONTACT_EMAIL, v, "E-Mail Adresse");

		v = getSection("Verrechnungsdaten");
		// A missing street or house number becomes "", so both missing gives " ".
		String text=moveTo(null,null, v, "Straße") + " " + moveTo(null,null, v, "Hausnummer");
		sig.put(Sig.MAIL_ADDRESS3, text);
		moveTo(sig, Sig.MAIL_ZIP, v, "PLZ");
		moveTo(sig, Sig.MAIL_ADDRESS4, v, "Ort");
		text = moveTo(sig, Sig.MAIL_ADDRESS1, v, "Firmenname");
		card.put(Card.ACCOUNT_INFORMATION, text);
		moveTo(card, Card.BILLING_BANK_CODE, v, "Blz");
		moveTo(card, Card.ACCOUNT_NUMBER, v, "Kontonummer");

		v = getSection("Server + Domain Informationen");
		moveTo(card, Card.PSEUDONYM, v, "Domain Name");
		moveTo(sig, Sig.PASSWORD, v, "Widerrufspasswort");
		// The stored value starts as the country name from the file and is replaced by the key of
		// the first country whose value equals it; without a match the name stays. Card.ID_COUNTRY
		// always keeps the name.
		String countryName = moveTo(sig, Sig.HOME_COUNTRY, v, "Land der Organisation");
		card.put(Card.ID_COUNTRY, countryName);
		ComboItem[] countries = CommonData.getInstance().mailCountries;
		if (null != countries)
		{
			for (int i=0; i<countries.length; i+=1)
			{
				if (countryName.equals((String)countries[i].getValue()))
				{
					sig.put(Sig.HOME_COUNTRY, countries[i].getKey());
					break;
				}
			}
		}
		countryName = moveTo(sig, Sig.MAIL_COUNTRY, v, "Land Verrrechnungsdaten");
		if (null != countries)
		{
			for (int i=0; i<countries.length; i+=1)
			{
				if (countryName.equals((String)countries[i].getValue()))
				{
					sig.put(Sig.MAIL_COUNTRY, countries[i].getKey());
					break;
				}
			}
		}

		// v is still the server section, so the request is taken from there; the value is "" if
		// absent, never null.
		request = moveTo(null, null, v, "certrequest");

		sig.put(Sig.SEX_CODE, SexCode.COMPANY);
		CrsProduct[] prod = CommonData.getInstance().product;
		// The first product with ptSrv set wins; if none has it, no Card.PRODUCT entry is made.
		for (int i=0; i<prod.length; i+=1)
		{
			if (prod[i].ptSrv==true)
			{
				card.put(Card.PRODUCT, prod[i].id);
				break;
			}
		}
	}

	/**
	 * Returns the first section with this name; a missing section throws, so the constructor needs
	 * all three sections.
	 */
	protected Vector getSection(String s) throws Exception
	{
		for (int i=0; i<data.size(); i+=1)
		{
			Object[] o = (Object[]) data.get(i);
			if (o[0].equals(s))
			{
				return (Vector)o[1];
			}
		}
		throw new Exception("Block '" + s + "' nicht gefunden");
	}

	/**
	 * Removes the first entry named srcKey from src and returns its value, or "" if none. A
	 * non-null target also receives "" when the key is missing.
	 */
	protected String moveTo(Map target, String targetKey, Vector src, String srcKey)
	{
		String ret = "";
		for (int i=0; i<src.size(); i+=1)
		{
			String[] nv = (String[]) src.get(i);
			if (nv[0].equals(srcKey))
			{
				src.remove(i);
				ret = nv[1];
				break;
			}
		}

		if (null!=target)
			target.put(targetKey, ret);

		return ret;
	}

	/**
	 * A section is a name line between two lines starting with '='. An entry is a "name:" line
	 * whose value is the next line. A value starting with "-----BEGIN" also collects the following
	 * lines. Entries before the first section are dropped.
	 */
	protected void parse(Vector v) throws Exception
	{
		int siz = v.size();
		Vector w = null;
		boolean multiline = false;

		for (int i=0; i<siz; i+=1)
		{
			String s = ((String)v.get(i)).trim();
			// Start of a new block?
			if (s.length()>0 && s.charAt(0)=='=')
			{
				// If the line after the name does not start with '=', no section is created and
				// later entries go to the previous one.
				i += 1;
				String section = null;
				if (i<siz)
				{
					section = ((String)v.get(i)).trim();
					i += 1;
					if (i<siz)
					{
						s = ((String)v.get(i)).trim();
						if (s.length()>0 && s.charAt(0)=='=')
						{
							w = new Vector();
							data.add(new Object[] {section, w});
						}
					}
				}
			}
			// first line of an entry?
			else if (s.endsWith(":"))
			{
				String[] nv = new String[2];

				nv[0] = s.substring(0, s.length()-1);
				i += 1;
				// A name on the last line gets "" as its value.
				nv[1] = i<siz ? ((String)v.get(i)).trim() : "";
				multiline = nv[1].startsWith("-----BEGIN");

				if (null != w)
					w.add(nv);
			}
			// Continuation of an entry ?
			else if (multiline && s.length()>0 && null!=w && w.size()>0)
			{
				String[] nv = (String[]) w.get(w.size()-1);
				// Continuation lines are trimmed and joined with "\n".
				nv[1] = nv[1] + "\n" + s;
			}
		}
	}

	/** Returns the parsed data for a signatory.
	* The following keys are used:
	* 'Antragsteller' : Vorname -> Sig.GIVEN_NAME
	* 'Antragsteller' : Zuname -> Sig.SURNAME
	* 'Antragsteller' : E-Mail Adresse -> Sig.CONTACT_EMAIL
	* 'Verrechnungsdaten' : Firmenname -> Sig.MAIL_ADDRESS1
	* 'Verrechnungsdaten' : Straße -> part of Sig.MAIL_ADDRESS3
	* 'Verrechnungsdaten' : Hausnummer -> part of Sig.MAIL_ADDRESS3
	* 'Verrechnungsdaten' : PLZ -> Sig.MAIL_ZIP
	* 'Verrechnungsdaten' : Ort -> Sig.MAIL_ADDRESS4
	* 'Server + Domain Informationen' : Widerrufspasswort -> Sig.PASSWORD
	* 'Server + Domain Informationen' : Land der Organisation -> corresponding to Sig.HOME_COUNTRY
	* 'Server + Domain Informationen' : Land Verrrechnungsdaten -> corresponding to Sig.MAIL_COUNTRY
	* (fixed value) -> Sig.SEX_CODE
	* @return	The signatory data with the meaning explained above. 
	*/
	public Map getSignatory()
	{
		return sig;
	}

	/** Returns the parsed data for the card.
	* The following keys are used:
	* 'Verrechnungsdaten' : Firmenname -> Card.ACCOUNT_INFORMATION
	* 'Verrechnungsdaten' : Blz -> Card.BILLING_BANK_CODE
	* 'Verrechnungsdaten' : Kontonummer -> Card.ACCOUNT_NUMBER
	* 'Server + Domain Informationen' : Land der Organisation -> Card.ID_COUNTRY
	* 'Server + Domain Informationen' : Domain Name -> Card.PSEUDONYM
	* @return	The card data with the meaning explained above. 
	*/
	public Map getCard()
	{
		return card;
	}
	/** Create a message for all data in the enrollment file that isn't used
	* for the certificate request.
	*/
	public Object[] getUnusedMessage()
	{
		Vector v = new Vector();
		// The heading is always present, even when no field is left over.
		v.add("Folgende Felder werden bei der Bestellung nicht berücksichtigt:");
		for (int i=0; i<data.size(); i+=1)
		{
			Object[] o = (Object[]) data.get(i);
			Vector w = (Vector)o[1];
			if (w.size()>0)
			{
				v.add("");
				v.add("[" + o[0] + "]");
				for (int j=0; j<w.size(); j+=1)
				{
					String[] nv = (String[]) w.get(j);
					v.add(nv[0] + " = " + nv[1]);
				}
			}
		}

		return v.toArray();
	}

	/** Write certificate request into a PEM encoded file.
	*/
	public void saveRequest(File f) throws Exception
	{
		FileOutputStream os = new FileOutputStream(f);
		try
		{
			os.write(request.getBytes("UTF-8"));
		}
		finally
		{
			os.close();
		}
	}

	/** Returns the certificate request in its binary format.
	*/
	public byte[] getPkcs10Bytes()
	{
		return new Pkcs10Request(request).getBytes();
	}
}
