/*
 * Defines the stored codes "0", "1" and "2", pairs each with a localized label from the crs
 * resource bundle as a ComboItem, and offers two ready-made item arrays for selection lists.
 */
package com.hp.atrust.constants;

import com.hp.atrust.dialogs.panels.ComboItem;

/**
 * Sex-Code
 */
public class SexCode extends Constants
{
    /**
     * Loaded during class initialization, so a missing bundle or item key makes the whole class
     * fail to initialize.
     */
    private static java.util.ResourceBundle resSE = java.util.ResourceBundle.getBundle("crs");
    public static final String MALE = "0".intern();
    public static final String FEMALE = "1".intern();
    public static final String COMPANY = "2".intern();

    private static final ComboItem ITEM_MALE = new ComboItem(MALE, resSE.getString("item_Male"));
    private static final ComboItem ITEM_FEMALE = new ComboItem(FEMALE, resSE.getString("item_Female"));
    private static final ComboItem ITEM_COMPANY = new ComboItem(COMPANY, resSE.getString("item_Company"));
    private static final ComboItem ITEM_COMPANY_READ = new ComboItem(COMPANY, resSE.getString("item_Company"), false, true, true);

    public static final ComboItem[] SEXCODES = { ITEM_MALE, ITEM_FEMALE, ITEM_COMPANY };
    /**
     * Same as SEXCODES except that the company entry is built with the extra constructor flags.
     */
    public static final ComboItem[] SEXCODES_NOWEB = { ITEM_MALE, ITEM_FEMALE, ITEM_COMPANY_READ };
}
