/*
 * A combo box for dialog forms that marks itself as mandatory or invalid through a DynamicBorder
 * and a tooltip. checkValid recomputes two flags and repaints only when one changes. showMandatory
 * is set for an empty selection when emptyNotAllowed is on; isInvalid is set when strict checking
 * is on and the invalid index is selected. The add and remove overrides and the item listener all
 * rerun checkValid. selectItem finds an item by key; when nothing matches, it inserts a
 * placeholder at index 0 and records it as the invalid or empty index. Read-only items are kept in
 * a map, not the list, and appear only when selectItem asks for their key.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.common.StringFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ComboField extends JComboBox
    implements ValidatedField, DialogLayoutType, LabeledField, ItemListener
{
    protected boolean showMandatory = false;
    protected boolean emptyNotAllowed;
    protected DynamicBorder border = new DynamicBorder();
    private boolean strictChecking = false;
    /**
     * -99 means none. addInvalidItem sets it to the appended position, and selectItem's
     * placeholder sets it to 0.
     */
    private int invalidIndex = -99; // Index of the invalid item
    private int emptyIndex = -99;
    private boolean isInvalid = false;
    /**
     * Records whether this object is registered as its own ItemListener, so strict mode and
     * setEmptyNotAllowed register it at most once.
     */
    private boolean listening = false;

    /**
     * Class TooltipRenderer.
     * Provides tooltips for Combobox elements which extend beyond the size
     * of the combo box on-screen representation.
     *
     */
    class TooltipRenderer extends BasicComboBoxRenderer {
        public Component getListCellRendererComponent(
                        JList list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
            // The list tooltip is set to the selected entry's text, so a long entry can be read in
            // full. Index -1 is the closed box's display, and no tooltip is set for it.
            if (isSelected) {
                super.setBackground(list.getSelectionBackground());
                super.setForeground(list.getSelectionForeground());
                if (-1 < index)
                    list.setToolTipText(value.toString());
            } else {
                super.setBackground(list.getBackground());
                super.setForeground(list.getForeground());
            }
            // Set the font and text
            super.setFont(list.getFont());
            super.setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    public ComboField() {
        setRenderer(new TooltipRenderer());
        setBorder(border);
    }

    public ComboField(boolean strictChecking) {
        this();
        this.strictChecking = strictChecking;
        if (strictChecking) {
            // Strict mode needs every selection change checked; without it, only
            // setEmptyNotAllowed adds the listener.
            addItemListener(this);
            listening = true;
        }
    }

    public ComboField(ComboItemInterface[] items) {
        this(items, false, null);
    }

    public ComboField(ComboItemInterface[] items, boolean strictChecking, String extra) {
        this(strictChecking);
        reset(items, extra);
    }

    /**
     * removeAllItems also clears the read-only map and both recorded indices. The extra entry has
     * an empty key and goes first; with null items, only that entry remains.
     */
    public void reset(ComboItemInterface[] items, String extra) {
        removeAllItems();
        if (null != extra)
            addItem(new ComboItem("", extra));
        if (null == items)
            return;

        for (int i = 0; i < items.length; i++) {
            if (items[i].isReadOnly())
                addReadOnlyItem(items[i]);
            else
                addItem(items[i]);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        checkValid();
    }
    /**
     * Checks for a missing mandatory selection and, with strict checking,
     * for selection of the invalid item, and updates border and tooltip.
     */
    public void checkValid() {
        String msg = null;
        boolean currentShowMandatory = showMandatory;
        showMandatory = false;
        boolean currentInvalid = isInvalid;
        isInvalid = false;
        // Empty means no selection, the recorded empty index, or an entry whose display text is
        // empty, such as the ComboItem("", "") placeholder.
        if (emptyNotAllowed && ((-1 == getSelectedIndex()) || (getSelectedIndex() == emptyIndex) ||
            ((null != getSelectedItem()) && "".equals(getSelectedItem().toString())))) {
            showMandatory = true;
            msg = resources.getString("msg_MandatoryField");
        }
        // Tested after the mandatory check, so when both apply the tooltip shows the invalid-item
        // message.
        if (strictChecking && (getSelectedIndex() == invalidIndex)) {
            isInvalid = true;
            msg = resources.getString("msg_InvalidItem");
        }
        // Only redraw if the state has changed.
        if ((showMandatory != currentShowMandatory) ||
            (isInvalid != currentInvalid)) {
            border.setState(showMandatory, isInvalid);
            setToolTipText(msg);
            repaint();
        }
    }

    public Dimension getMaximumSize() {
        // Maximum equals preferred, so layouts never stretch the box beyond its preferred size.
        return super.getPreferredSize();
    }

    // <ValidatedField>
    public boolean isOk() {
        // Uses the cached mandatory flag but compares the invalid index directly with the current
        // selection.
        return !showMandatory &&
            ((!strictChecking) || (invalidIndex != getSelectedIndex()));
    }

    public void setEmptyNotAllowed(boolean emptyNotAllowed) {
        this.emptyNotAllowed = emptyNotAllowed;
        border.setMandatory(emptyNotAllowed);
        getLayout().layoutContainer(this);
        if (!listening) {
            addItemListener(this);
            listening = true;
        }
        checkValid();
        repaint();
    }
    // </ValidatedField>

    public String toString() {
        ComboItemInterface sel = (ComboItemInterface)getSelectedItem();
        return (null == sel) ? "" : sel.getKey();
    }

    private static ResourceBundle resources = ResourceBundle.getBundle("crs");
    // This maps the read-only items 
    protected Map readOnlyItems = new HashMap();

    public void addReadOnlyItem(ComboItemInterface item) {
        readOnlyItems.put(item.getKey(), item);
    }

    public void addInvalidItem(ComboItemInterface item) {
        // The item is appended, so its index is the count before the add. super.addItem is called,
        // so checkValid does not run here.
        invalidIndex = getItemCount();
        super.addItem(item);
    }

    // Selects the item with the given key; returns true if it was found in the item list
    public boolean selectItem(String key) {
        boolean found = false;
        int count;
        // Strip leading zeroes of Ids.
        key = StringFormat.stripLeadingZeroes(key);

        // Look for preferred items from end to start
        for (count = getItemCount(), found = false;
            (count-- > 0) && !found;) {
            if ((key.equals(((ComboItemInterface)getItemAt(count)).getKey())) &&
                ((ComboItemInterface)getItemAt(count)).isPreferred()) {
                setSelectedIndex(count);
                found = true;
            }
        }
        // The fallback compares display text instead of keys, and only in strict mode.
        if (!found && strictChecking) {
            // Go from end to start looking for items matching the display text
            for (count = getItemCount(), found = false;
                (count-- > 0) && !found;) {
                if ((key.equals(((ComboItemInterface)getItemAt(count)).
                                                        toString()))) {
                    setSelectedIndex(count);
                    found = true;
                }
            }
        }
        // Not found: insert the read-only item, an unknown item or an empty
        // item at the top and select it.
        if (!found) {
            // Example: key "42" that is neither in the list nor read-only becomes an item shown as
            // "42 - " plus the unknown text. It is placed at 0 and marked invalid, and a matching
            // read-only item is marked the same way.
            if (0 < key.length()) {
                // Find it in our read-only collection
                ComboItemInterface item = (ComboItemInterface)
                                            readOnlyItems.get(key);
                if (null == item)
                    item = new ComboItem(key,
                        resources.getString("item_Unknown"), true);

                insertItemAt(item, 0);
                invalidIndex = 0;
            }
            else {
                // For an empty key in strict mode, an unknown placeholder is recorded as
                // emptyIndex. It counts as a missing value only when emptyNotAllowed is set.
                if (strictChecking) {
                    insertItemAt(new ComboItem("",
                        resources.getString("item_Unknown")), 0);
                    emptyIndex = 0;
                }
                else // If strictChecking is false, there's no unknown entry, so perform valid load
                    insertItemAt(new ComboItem("", ""), 0);
            }
            // The inserted entry is always at 0, so selecting index 0 shows it whichever branch
            // created it.
            setSelectedIndex(0);
        }
        checkValid();
        return found;
    }
    /**
     * Each list change reruns checkValid, so the border follows the current selection.
     */
    public void addItem(Object anObject) {
        super.addItem(anObject);
        checkValid();
    }

    public void removeAllItems() {
        super.removeAllItems();
        readOnlyItems.clear();
        invalidIndex = -99;
        emptyIndex = -99;
        checkValid();
    }

    public void removeItem(Object anObject) {
        super.removeItem(anObject);
        checkValid();
    }

    public void removeItemAt(int anIndex) {
        super.removeItemAt(anIndex);
        checkValid();
    }
    private JLabel label;
    // <DialogLayoutType>
    public int getDialogLayoutType() {
        return 1;
    }
    // </DialogLayoutType>
    // <LabeledField>
    public void setLabel(JLabel label) {
        // Kept only so getLabel can report its text; getLabel returns null until a label is set.
        this.label = label;
    }
    public String getLabel() {
        if (null == label)
            return null;
        return label.getText();
    }
    // </LabeledField>
}
