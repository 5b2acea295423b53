package com.hp.atrust.dialogs.panels;

//-----------------------------------------------------------------------------
/** Wrap a reprint option description string in an object with a key,
    and make sure the description representation works in Combo Boxes.
*/

class ReprintOption
{
    public ReprintOption(String o, String k) { option = o; key = k; }

    /**
     * JComboBox shows each item through toString, so the list displays the description, never the
     * key.
     */
    @Override
    public String toString() { return option; }

	public String option;
	public String key;
}

//-----------------------------------------------------------------------------
