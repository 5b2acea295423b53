/*
 * Wraps one text field in a panel that filters typed characters, checks the whole value, and
 * reports problems through the tooltip, the DynamicBorder and setStatus. Each insert goes through
 * LimitedDocument, which rejects fragments the charSet pattern refuses. After an accepted insert
 * or a removal, it clears any external reason and calls checkValid. checkValid recomputes valid
 * and showMandatory and updates the border only when a flag flips. setText skips the character
 * filter through the override flag, and setValid adds an external reason that lasts until the next
 * edit.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.bugfix.DefaultButtonFixer;
import com.hp.atrust.regex.Pattern;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.FocusManager;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedField extends InputField {

    public final static Pattern NUMBER = Pattern.compile("^[0-9]*$");
    public final static Pattern TEXT = Pattern.compile("^([A-Za-z0-9äÄöÖüÜß,_@&/%?:\\. +\\(\\)]|-)*$");
    public final static Pattern EMAIL = Pattern.compile("^(([a-zA-Z0-9_\\.]|-)+)@(([a-zA-Z0-9_\\.]|-)+)$");
    public final static Pattern EMAILLIST = Pattern.compile("^((([a-zA-Z0-9_\\.]|-)+)@(([a-zA-Z0-9_\\.]|-)+))(,(([a-zA-Z0-9_\\.]|-)+)@(([a-zA-Z0-9_\\.]|-)+))*$");
    /**
     * WILDCARD and UNLIMITED are never stored as given: the constructor swaps in NEG_WILDCARD or
     * NEG_UNLIMITED, which match text holding a forbidden character, and sets the matching
     * negation flag.
     */
    public final static Pattern WILDCARD = Pattern.compile("[^\"]*");
    public final static Pattern NEG_WILDCARD = Pattern.compile(".*[\"]+.*");
    public final static Pattern UNLIMITED = Pattern.compile("[^\"%\\?\\*]*");
    public final static Pattern NEG_UNLIMITED = Pattern.compile(".*[\"%\\?\\*]+.*");
    /**
     * The document accepts text beyond maxLen; checkValid only flags it. minLen starts at 0 and is
     * compared with the trimmed text.
     */
    protected int maxLen;
    protected int minLen;
    protected Pattern charSet;
    protected Pattern validation;
    protected boolean emptyNotAllowed;
    protected boolean valid = true;
    protected boolean showMandatory = false;
    protected String whyNotValid = null;
    protected DynamicBorder border = new DynamicBorder();
    protected JTextField text = null;
    private boolean override = false;
    private boolean negated = false;
    private boolean negatedCharSet = false;

    public LimitedField(int len) {
        this(len, TEXT);
    }

    public LimitedField(int len, Pattern charSet) {
        this(len, charSet, charSet);
    }

    public LimitedField(int len, Pattern charSet, Pattern validation) {
        text = new LimitedTextField(len);

        setLayout(new BorderLayout());
        add(text, BorderLayout.CENTER);
        maxLen = len;
        this.charSet = charSet;
        this.validation = validation;
        // UNLIMITED and WILDCARD are checked through their negated forms matching forbidden characters
        if (charSet == UNLIMITED) {
            this.charSet = NEG_UNLIMITED;
            negatedCharSet = true;
        }
        if (validation == UNLIMITED) {
            this.validation = NEG_UNLIMITED;
            negated = true;
        }
        if (charSet == WILDCARD) {
            this.charSet = NEG_WILDCARD;
            negatedCharSet = true;
        }
        if (validation == WILDCARD) {
            this.validation = NEG_WILDCARD;
            negated = true;
        }

        // The inner field loses its own border and the panel copies its background, so the
        // DynamicBorder on the panel frames both as one control.
        setBackground(text.getBackground());
        text.setDocument(new LimitedDocument());
        text.setBorder(null);
        setBorder(border);
        DefaultButtonFixer.fixField(text);
    }

    class LimitedDocument extends PlainDocument {

        public void insertString(int offset, String input, AttributeSet attributes)
                throws BadLocationException {

            // An insert is accepted when the match result XOR negatedCharSet is true, and only the
            // inserted fragment is tested. With NUMBER, "a" gives false XOR false and beeps. With
            // UNLIMITED, "%" matches NEG_UNLIMITED, so true XOR true beeps, while "a" gives false
            // XOR true and goes in. A null or empty charSet lets everything through.
            if (!override && null != charSet && 0 != charSet.pattern().length()
                    && !(charSet.matcher(input).matches() ^ negatedCharSet)) {
                getToolkit().beep();
            } else {
                super.insertString(offset, input, attributes);
                whyNotValid = null; // invalidate external explanation 
                checkValid();
            }
        }

        public void remove(int offs, int length) throws BadLocationException {
            super.remove(offs, length);
            whyNotValid = null; // invalidate external explanation 
            checkValid();
        }
    }

    /**
     * Only the first problem among empty, too long, too short and bad leading character is
     * reported. The pattern runs only on non-empty text that passed those checks, so an optional
     * empty field stays valid. An external reason overrides every other result. Empty mandatory
     * text sets showMandatory but leaves valid true.
     */
    protected void checkValid() {
        boolean currentValid = valid;
        boolean currentShowMandatory = showMandatory;
        showMandatory = false;
        valid = true;
        String msg = null;
        String val = text.getText();
        int len = val.length();
        if (!emptyNotAllowed && 0 == len) {
            // field is empty and it is allowed to be empty ...
        } else if (emptyNotAllowed && 0 == len) {
            // empty, but it is not allowed to be empty ...
            showMandatory = true;
            msg = resSignatoryExplorer.getString("msg_MandatoryField");
        } else if (len > maxLen) {
            // too long
            valid = false;
            // With maxLen 10 and 13 characters, the message gets 10 and the excess 3.
            msg = MessageFormat.format(resSignatoryExplorer.getString("msg_ExceededNumOfCharXX"),
                    new Integer(maxLen),
                    new Integer(len - maxLen));
        } else if (val.trim().length() < minLen) {
            // too short
            valid = false;
            msg = MessageFormat.format(resSignatoryExplorer.getString("msg_ExpectedNumOfCharX"),
                    new Integer(minLen));
        } else {
            char c = val.charAt(0);
            // checks on the leading character
            if (validation == NUMBER && '0' == c && len > 1) {
                // A lone "0" passes but "07" fails. The test is by identity with NUMBER, so a
                // pattern set through setValidation never gets this rule.
                valid = false;
                msg = resSignatoryExplorer.getString("msg_NoLeadingZeros");
            } else if (validation != NUMBER && Character.isWhitespace(c)) {
                valid = false;
                msg = resSignatoryExplorer.getString("msg_NoLeadingBlanks");
            }
        }
        if (valid && 0 < len && null != validation && 0 != validation.pattern().length()
                && !(validation.matcher(val).matches() ^ negated)) {
            valid = false;
            msg = resSignatoryExplorer.getString("msg_InvalidFormat");
        }
        // An external reason is ignored while the field is empty and allowed to be, but otherwise
        // applies until the next edit clears it.
        if (null != whyNotValid && (emptyNotAllowed || 0 != len)) {
            // externally not valid
            valid = false;
            msg = whyNotValid;
        }
        setToolTipText(msg);
        // When both flags change at once, becoming invalid wins over showing the mandatory mark.
        if (!valid && currentValid) {
            border.setState(false, true);
        } else if (showMandatory && !currentShowMandatory) {
            border.setState(true, false);
        } else if ((valid && !currentValid)
                || (!showMandatory && currentShowMandatory)) {
            border.setState(false, false);
        }
        repaint();
        // The mandatory message reaches only the tooltip, because valid stays true for it. Status
        // is cleared once, on the change from invalid back to valid.
        if (!valid) {
            setStatus(msg);
        } else if (!currentValid) {
            setStatus(null);
        }


        doLayout();
    }

    /**
     * A compile error propagates and leaves the old pattern and flag in place. Existing text is
     * not rechecked until the next edit.
     */
    public void setValidation(String reString) throws Exception {
        validation = Pattern.compile(reString);
        negated = false;
    }

    public void setNegatedValidation(String reString) throws Exception {
        validation = Pattern.compile(reString);
        negated = true;
    }

    public void setMinLen(int minLen) {
        this.minLen = minLen;
    }

    /**
     * @see javax.swing.JComponent#getMaximumSize()
     */
    public Dimension getMaximumSize() {
        Insets insets = getInsets();
        Dimension dim = text.getPreferredSize();
        dim.width += insets.right + insets.left;
        dim.height += insets.top + insets.bottom;
        return dim;
    }

    /**
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        // Given a text preferred size of 200 by 14 and insets of 2 all round, the width becomes
        // 204 and is capped to 150. The height is raised to 16, then 4 is added, giving 150 by 20.
        Insets insets = getInsets();
        Dimension dim = text.getPreferredSize();
        dim.width += insets.right + insets.left;
        dim.width = Math.min(150, dim.width);
        dim.height = Math.max(16, dim.height);
        dim.height += insets.top + insets.bottom;
        return dim;
    }

    public boolean isOk() {
        return valid && !showMandatory;
    }

    public boolean isEmpty() {
        return 0 == text.getText().length();
    }

    public int getMaxLength() {
        return maxLen;
    }

    public void setEmptyNotAllowed(boolean emptyNotAllowed) {
        this.emptyNotAllowed = emptyNotAllowed;
        border.setMandatory(emptyNotAllowed);
        checkValid();
    }

    /**
     * The field becomes mandatory exactly when the stored validation, after negation, refuses
     * empty text. With NEG_UNLIMITED, an empty string holds no forbidden character, so the field
     * stays optional.
     */
    public void checkEmptyNotAllowed() {
        if (null == validation) {
            return;
        }
        boolean emptyNotAllowed = !(validation.matcher("").matches() ^ negated);
        this.emptyNotAllowed = emptyNotAllowed;
        border.setMandatory(emptyNotAllowed);
        checkValid();
    }

    /**
     * Enabled state is carried by the inner field's editability, which isEnabled reads back. The
     * backgrounds come from look and feel defaults and are copied to the panel.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            text.setBackground(UIManager.getColor("TextField.background"));
        } else {
            text.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
        }
        setBackground(text.getBackground());
        boolean oldEnabled = text.isEditable();
        text.setEditable(enabled);
        if (!enabled && text.hasFocus()) {
            // move focus away to somewhere...
            FocusManager.getCurrentManager().focusPreviousComponent(text);
        }
        text.firePropertyChange("enabled", oldEnabled, enabled);
    }

    public boolean isEnabled() {
        return text.isEditable();
    }

    /**
     * The panel is skipped in focus traversal, so focus goes to the inner field, which
     * LimitedTextField makes traversable only while editable.
     */
    public boolean isFocusTraversable() {
        return false;
    }

    public String toString() {
        return text.getText();
    }

    public void setText(String value) {
        // The flag is reset in finally, so a failing setText cannot leave the filter off. Null
        // becomes empty text, and the caret returns to the start.
        override = true;
        try {
            if (null == value) {
                text.setText("");
            } else {
                text.setText(value);
            }
            text.setCaretPosition(0);
        } finally {
            override = false;
        }
    }

    public void setValid(String whyNot) {
        whyNotValid = whyNot;
        checkValid();
    }

    /**
     * The value is trimmed, unlike toString and isEmpty, so " ab " reads as "ab" here while the
     * field is not empty.
     */
    public String getText() {
        return text.getText().trim();
    }

    public void setCaretPosition(int position) {
        text.setCaretPosition(position);
    }

    public void setToolTipText(String tip) {
        super.setToolTipText(tip);
        text.setToolTipText(tip);
    }

    /**
     * @see java.awt.Component#addFocusListener(FocusListener)
     */
    public void addFocusListener(FocusListener listener) {
        // text is still null while the superclass constructor runs, so listeners added then are
        // dropped. Later ones go to the inner field, where focus lands.
        if (null != text) {
            text.addFocusListener(listener);
        }
    }

    public void setName(String name) {
        super.setName(name);
        text.setName(name);
    }
}
