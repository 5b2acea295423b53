/*
 * Defines forty custom-field keys, CF1 to CF40, each built from CustomField.CF followed by its
 * number; Card implements this interface, so Constants.getClassConstants(Card.class) includes all
 * forty values.
 */
package com.hp.atrust.constants;

import com.hp.atrust.common.CustomField;

/**
 * Various constants declared in the Contract context.
 */
public interface ContractFields {
    /**
     * Because intern() is a method call, the concatenation is not a compile-time constant and
     * yields a newly created string during interface initialisation; compare these keys with
     * equals, not ==.
     */
    public static final String CF1 = CustomField.CF + "1".intern();
    public static final String CF2 = CustomField.CF + "2".intern();
    public static final String CF3 = CustomField.CF + "3".intern();
    public static final String CF4 = CustomField.CF + "4".intern();
    public static final String CF5 = CustomField.CF + "5".intern();
    public static final String CF6 = CustomField.CF + "6".intern();
    public static final String CF7 = CustomField.CF + "7".intern();
    public static final String CF8 = CustomField.CF + "8".intern();
    public static final String CF9 = CustomField.CF + "9".intern();
    public static final String CF10 = CustomField.CF + "10".intern();
    public static final String CF11 = CustomField.CF + "11".intern();
    /**
     * The numeric suffix matches the field name, so CF12 holds CustomField.CF followed by "12"; a
     * new field has to keep that pattern to line up with its name.
     */
    public static final String CF12 = CustomField.CF + "12".intern();
    public static final String CF13 = CustomField.CF + "13".intern();
    public static final String CF14 = CustomField.CF + "14".intern();
    public static final String CF15 = CustomField.CF + "15".intern();
    public static final String CF16 = CustomField.CF + "16".intern();
    public static final String CF17 = CustomField.CF + "17".intern();
    public static final String CF18 = CustomField.CF + "18".intern();
    public static final String CF19 = CustomField.CF + "19".intern();
    public static final String CF20 = CustomField.CF + "20".intern();
    /**
     * Suffixes are decimal without padding, so CF3 and CF30 differ only by the trailing digit, and
     * a prefix test on CustomField.CF matches all forty keys.
     */
    public static final String CF21 = CustomField.CF + "21".intern();
    public static final String CF22 = CustomField.CF + "22".intern();
    public static final String CF23 = CustomField.CF + "23".intern();
    public static final String CF24 = CustomField.CF + "24".intern();
    public static final String CF25 = CustomField.CF + "25".intern();
    public static final String CF26 = CustomField.CF + "26".intern();
    public static final String CF27 = CustomField.CF + "27".intern();
    public static final String CF28 = CustomField.CF + "28".intern();
    public static final String CF29 = CustomField.CF + "29".intern();
    public static final String CF30 = CustomField.CF + "30".intern();
    public static final String CF31 = CustomField.CF + "31".intern();
    public static final String CF32 = CustomField.CF + "32".intern();
    public static final String CF33 = CustomField.CF + "33".intern();
    public static final String CF34 = CustomField.CF + "34".intern();
    public static final String CF35 = CustomField.CF + "35".intern();
    public static final String CF36 = CustomField.CF + "36".intern();
    public static final String CF37 = CustomField.CF + "37".intern();
    public static final String CF38 = CustomField.CF + "38".intern();
    public static final String CF39 = CustomField.CF + "39".intern();
    /**
     * CF40 ends the series; a key added after it reaches Card's constant set without touching
     * Constants, since getFields returns interface constants too.
     */
    public static final String CF40 = CustomField.CF + "40".intern();
}
