package com.hp.atrust.dialogs.panels;

/**
 * This is a simple way of linking a key to a display value in a ComboField.
 * Translation to other schemes can be achieved by deriving from ComboItem,
 * overriding toString and getValue.
 * By changing showKey (e.g., in the constructor), the key will be displayed
 * with the value
 *
 */
public class ComboItem implements ComboItemInterface {
    /**
     * A null key makes getKey throw, since it calls toString on the key.
     */
    Object key;
    Object value;
    protected boolean showKey = false;
    /**
     * Defaults to true, so items built with the two-argument constructor match by key in
     * ComboField.selectItem.
     */
    protected boolean preferred = true; // If the value is considered a suitable user choice
    protected boolean readonly = false;

    public ComboItem(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public ComboItem(String key, String value, boolean showKey) {
        // Neither read-only nor excluded from key matching.
        this(key, value, showKey, false, true);
    }

    public ComboItem(String key, String value, boolean showKey, boolean readonly, boolean preferred) {
        this.key = key;
        this.value = value;
        this.showKey = showKey;
        this.readonly = readonly;
        this.preferred = preferred;
    }

    public String getKey() {
        return key.toString();
    }
    public Object getValue() {
        return value;
    }
    // <ComboItemInterface>
    public boolean isPreferred() {
        return preferred;
    }
    public boolean isReadOnly() {
        return readonly;
    }
    public String toString() {
        // With showKey, e.g. key "12" and value "Abc" give "12 - Abc".
        if (showKey)
            return key + " - " + value;
        else
            return value.toString();
    }
    // </ComboItemInterface>
}
