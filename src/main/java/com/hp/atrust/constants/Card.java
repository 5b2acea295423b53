/*
 * Gathers the card field keys into one class: its own interned strings plus the public constants
 * of Billing, Email, RACode, Cert and ContractFields, all reachable as Card.X. Running main prints
 * the set of values that Constants.getClassConstants reads from all these fields, inherited ones
 * included.
 */
package com.hp.atrust.constants;

import java.util.Set;

/**
 * Constants for card management
 */
public class Card extends Constants implements Billing, Email, RACode, Cert,
                                               ContractFields{
    public final static String CARD_STATUS = "Status".intern();
    public final static String ENGRAVURE_LINE1  = "EngravureLine1".intern();
    public final static String ENGRAVURE_LINE2  = "EngravureLine2".intern();
    public final static String AUTO_REPLACE_FLAG = "AutoReplaceFlag".intern();
    public final static String CSN = "CSN".intern();
    public final static String CERTIFICATE_ACCESS = "CertificateAccess".intern();
    public final static String DATEOFBIRTH_FLAG = "DateOfBirthFlag".intern();
    /**
     * Reuses the value held by Sig.CIN instead of a literal, so both names always carry the same
     * key.
     */
    public final static String CIN = Sig.CIN;
    public final static String PSEUDONYM = "Pseudonym".intern();
    public final static String ID_TYPE = "IdType".intern();
    public final static String ID_NUMBER = "IdNumber".intern();
    public final static String ID_AUTHORITY = "IdAuthority".intern();
    public final static String ID_ISSUE_DATE = "IdIssueDate".intern();
    public final static String ID_COUNTRY = "IdCountry".intern();
    public final static String CUSTOM = "Custom".intern();
    public final static String EXT_CARD_NR = "ExtCardNr".intern();
    public final static String EXT_CARD_TYPE = "ExtCardType".intern();
    public final static String UNSUSPENDPWD="UnSuspendPwd".intern();
    public final static String PIN_SET="PinSet".intern();
    public final static String REFERENCE = "Reference".intern();
    public final static String STEP= "Step".intern();
    public final static String SURNAME="ContractSurName".intern();
    public final static String GIVENNAME="ContractGivenName".intern();
    public final static String TEMPLATE = "Template".intern();
    public final static String CHIP_VERS = "ChipVers".intern();
    public final static String VERSION_KEY_PINPUK= "VKP".intern();
    /**
     * IBAN and BIC repeat Billing's names and values; these declarations hide Billing's, while
     * getFields still returns both copies, so the resulting set holds each value once.
     */
    public static final String IBAN = "IBAN".intern();
    public static final String BIC = "BIC".intern();
    public static final String ACTIONS = "Actions";

    /**
     * Prints the key set, interface constants included; Billing's boolean NO_GROUP is left out
     * because Card does not declare it itself.
     */
    public static void main(String[] args) {
        Set keys = Constants.getClassConstants(Card.class);
        System.out.println(keys);
    }
}
