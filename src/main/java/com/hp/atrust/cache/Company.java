/*
 * Combo item for a company whose fourth ComboItem flag is the inverse of useCrs; getValue returns
 * the item itself, so callers reach the bank fields set after construction.
 */
package com.hp.atrust.cache;

import com.hp.atrust.dialogs.panels.ComboItem;

public class Company extends ComboItem
{
    public static final String USECRS = "CrsUse";

    public Company(String id, String name, boolean useCrs)
    {
        super(id, name, false, !useCrs, true);
    }

    public Object getValue()
    {
        return this;
    }

    public String bankCode;
    public String accountNr;
    public String accountInfo;
    public boolean autoReplace;
    public String iban;
    public String bic;
}
