/*
 * Collects the string keys for name, sex code, mailing and home address, and contact data, and
 * inherits the date-of-birth, place-of-birth and password keys from ExtCertSearch. Each key is a
 * public constant string whose text can differ from its field name, as with CONTACT_EMAIL. The
 * main method prints the set that Constants.getClassConstants returns for Sig.
 */
package com.hp.atrust.constants;

import java.util.Set;

/**
 * Liste der SIG-Daten
 */
public class Sig extends Constants implements ExtCertSearch
{
    public static final String CIN = "CIN".intern();
    public static final String GIVEN_NAME = "GivenName".intern();
    public static final String SURNAME = "SurName".intern();
    public static final String TITLE = "Title".intern();
    public static final String SEX_CODE = "SexCode".intern();
    public static final String REUSE_ENC_KEY = "ReuseEncKey".intern();
    /**
     * The mailing address is split over four lines plus country and ZIP; the home address keys
     * below use the same layout.
     */
    public static final String MAIL_ADDRESS1 = "MailAddress1".intern();
    public static final String MAIL_ADDRESS2 = "MailAddress2".intern();
    public static final String MAIL_ADDRESS3 = "MailAddress3".intern();
    public static final String MAIL_ADDRESS4 = "MailAddress4".intern();
    public static final String MAIL_COUNTRY = "MailCountry".intern();
    public static final String MAIL_ZIP = "MailZIP".intern();
    public static final String HOME_ADDRESS1 = "HomeAddress1".intern();
    public static final String HOME_ADDRESS2 = "HomeAddress2".intern();
    public static final String HOME_ADDRESS3 = "HomeAddress3".intern();
    public static final String HOME_ADDRESS4 = "HomeAddress4".intern();
    public static final String HOME_COUNTRY = "HomeCountry".intern();
    public static final String HOME_ZIP = "HomeZIP".intern();
    public static final String HAS_ISSUED_CARD = "HasIssuedCard".intern();
    public static final String CONTACT_EMAIL = "ContactEMailAddr".intern();
    public static final String PHONE = "Phone".intern();

    public static void main(String a[])
    {
        // Passes the Sig class itself, so the lookup covers this class; the raw Set is printed
        // through its toString.
        Set set = Constants.getClassConstants(Sig.class);
        System.out.println(set);
    }

}
