package com.hp.atrust.constants;

/**
 * Field names and error codes for card numbers and card public keys.
 */
public class Cccp {
    /**
     * Plain literals are compile-time constants, so javac copies them into referencing classes.
     */
    public static final String CARDNR = "CardNr";
    public static final String PUBKEYB = "PubKeyB";
    public static final String PUBKEYE = "PubKeyE";

    /**
     * Both error codes are negative.
     */
    public static final int ERR_CARD_NOMATCH = -1;
    public static final int ERR_CARD_ALREADY = -2;
}
