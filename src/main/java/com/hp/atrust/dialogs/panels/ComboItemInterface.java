package com.hp.atrust.dialogs.panels;

/**
 * This interface allows Map-driven implementation of Combo fields,
 * along the lines of the ComboField.
 *
 */
public interface ComboItemInterface {
    /**
     * ComboField matches selections by this key after stripping leading zeroes from the requested
     * key.
     */
    public String getKey();
    public Object getValue();
    public boolean isPreferred(); // If the value is considered a suitable user choice
    /**
     * Read-only items are kept out of the list until selected by key.
     */
    public boolean isReadOnly();
    public String toString();
}
