/*
 * Lists card lifecycle states as numeric codes held in strings: 0 to 10 run in sequence, while a
 * separate range starts at 91. main prints the set of these values.
 */
package com.hp.atrust.constants;

import java.util.Set;

/**
 * Constants for card status management.
 */
public class CardStatus extends Constants {
    public static final String UNKNOWN                  = "0".intern();
    public static final String INITIALIZED              = "1".intern();
    public static final String IN_PRODUCTION            = "2".intern();
    public static final String PRODUCED                 = "3".intern();
    public static final String ISSUED                   = "4".intern();
    public static final String PENDING                  = "5".intern();
    public static final String CANCELLED                = "6".intern();
    public static final String CANCELLED_AND_REVOKED    = "7".intern();
    public static final String SUSPENDED                = "8".intern();
    public static final String REVOKED                  = "9".intern();
    public static final String UNCONFIRMED              = "10".intern();

    /**
     * From here the codes jump to 91 and are not contiguous, with 94 to 97 unused in this class;
     * getClassConstants returns them together with 0 to 10.
     */
    public static final String INITIALPIN               = "91".intern();

    public static final String IMAGES_MISSING           = "92".intern();

    public static final String MULTISTEP1               = "93".intern();

    public static final String NOT_UPLOADED             = "98".intern();
    public static final String CARD_PICK_UP             = "99".intern();


    /**
     * Prints the 16 status codes in no fixed order, because they come back in a HashSet.
     */
    public static void main(String[] args) {
        Set keys = Constants.getClassConstants(CardStatus.class);
        System.out.println(keys);
    }
}
