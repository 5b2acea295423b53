/*
 * Translates card label strings to numeric card type codes, and numeric indexes to display names;
 * type() reads two parallel ten-entry arrays, while name() reads a separate five-entry table.
 */
package com.hp.atrust.constants;

/**
 * Card Types
 */
public class ExtCard
{
    public static final int UNKNOWN = -1;
    public static final int STARCOS = 0;
    public static final int WU = 1;
    public static final int ACOS = 2;
    public static final int JKU = 3;
    public static final int SV = 4;
    public static final int CARDOS = 6;
    public static final int ACOS_ID = 7;
    public static final String[] CardLabel =
    {
        "TrustMark",
        "TrustSign",
        "a-sign Uni",
        "a-sign JKU",
        "a-sign EPA",
        "a.sign premium s",
        "a.sign token",
        "a.sign Uni",
        "a.sign JKU",
        "a.sign premium a"
    };
    /**
     * Parallel to CardLabel by position, so both arrays must keep the same length and order.
     */
    public static final int[] CardType =
    {
        STARCOS, STARCOS,
        WU, JKU, ACOS,
        STARCOS, STARCOS, WU,
        JKU, ACOS
    };
    /**
     * get card type
     */
    public static int type(String label)
    {
        // The first matching label wins, e.g. "a-sign JKU" at index 3 returns JKU (3); a null
        // label equals no entry and yields UNKNOWN.
        for(int i = 0;i<CardLabel.length;i++)
            if(CardLabel[i].equals(label))return CardType[i];
        return UNKNOWN;
    }
    private static final String[] CardName =
    {
        "a-sign",
        "a-sign Uni",
        "a-sign EPA",
        "a-sign JKU",
        "eCard"
    };
    /**
     * get card type name
     */
    public static String name(int i)
    {
        // Out-of-range indexes, including UNKNOWN (-1), return "unknown" instead of throwing.
        if((i>=0)&&(i<CardName.length))return CardName[i];
        return "unknown";
    }
}
