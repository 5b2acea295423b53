/*
 * Combo item for a fee, passing its restriction flag on to ComboItem.
 */
package com.hp.atrust.cache;

import com.hp.atrust.dialogs.panels.ComboItem;

public class Fee extends ComboItem
{
    public Fee(String id, String name, boolean isDefault, boolean isRestricted)
    {
        super(id, name, false, isRestricted, true);
    }
}
