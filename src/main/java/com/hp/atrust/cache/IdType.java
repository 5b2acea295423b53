/*
 * Combo item keyed by type that marks inactive types through the inverted fourth flag and also
 * keeps a country; the string constants hold field names such as "Type" and "Country".
 */
package com.hp.atrust.cache;

import com.hp.atrust.dialogs.panels.ComboItem;

public class IdType extends ComboItem
{
    private String country = null;
    public IdType( String type, String name, String country, boolean active)
    {
        super(type, name, false, !active, true);
        this.country = country;
    }

    public String getCountry()
    {
        return country;
    }

    public static final String IDTYPE = ("IDTYPE");
    public static final String TYPE_NAME = "Type";
    public static final String NAME_NAME = "Name";
    public static final String COUNTRY_NAME = "Country";
    public static final String ACTIVE = "Active";

}
