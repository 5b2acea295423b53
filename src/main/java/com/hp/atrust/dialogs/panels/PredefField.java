/*
 * Editable combo box that holds ComboItem entries but shows and returns their keys. It rejects
 * whitespace typed at the start of its editor and reports length or leading-blank problems through
 * the tooltip, the DynamicBorder and an optional StatusListener. The editor's document calls
 * checkValid after each insert attempt and removal. Border and status change only when the valid
 * or mandatory flags flip. actionPerformed raises itemStateChangeing so that text the combo writes
 * after a selection skips the typing filter.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.dialogs.StatusListener;
import com.hp.atrust.tools.Tracer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PredefField 
		extends ComboField 
		implements StatusProvider {

	protected boolean showMandatory = false;
	protected boolean valid = true;

	protected int maxLen;

	protected boolean emptyNotAllowed;
	final boolean noEmptyLeading = true;
	final boolean numeric = false;
	boolean itemStateChangeing = false;
	protected DynamicBorder border = new DynamicBorder();

	public PredefField(int maxLen) {
		super();
		setUI(new MyComboBoxUI());
		this.maxLen = maxLen;

		setBorder(border);

		setEditable(true);

		// Replacing a selected ComboItem by its key fires a nested item event, which does nothing
		// further as long as the key is not itself a ComboItem.
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Object o = getSelectedItem();
				if (o instanceof ComboItem) {

					ComboItem cbi = (ComboItem) o;
					// Ensures that the displayed string will be 
					// the Key String not ToString() from cbi.
					setSelectedItem(cbi.getKey());

				}
			}

		});
		
		JTextField editor = ((JTextField) getEditor().getEditorComponent());
		editor.setDocument(new PlainDocument() {

			public void insertString(int offset, String input, AttributeSet attributes)
							throws BadLocationException {
				char[] insertChars = input.toCharArray();
				// An insert at any offset but 0 is accepted. At offset 0 it is refused only if it
				// starts with whitespace and no selection is being applied: " a" typed at the
				// start beeps, while the same text at offset 3 goes in.
				boolean charValid = 0 != offset || (numeric ? insertChars.length == 0 || '0' != insertChars[0] : insertChars.length == 0
						|| false == noEmptyLeading || !Character.isWhitespace(insertChars[0]))
						|| itemStateChangeing;
				if (true == charValid) {
					super.insertString(offset, input, attributes);
				} else {
					getToolkit().beep();
				}
				// This runs even after a refused insert, so the flags reflect the unchanged text.
				checkValid();
			}

			public void remove(int offs, int length) throws BadLocationException {
				super.remove(offs, length);
				checkValid();
			}
		});

	}

	/**
	 * @see java.awt.Component#addFocusListener(FocusListener)
	 */
	public void addFocusListener(FocusListener listener) {
		// Listeners go to the editor component, where focus lands. Any exception drops the
		// listener silently.
		try {
			getEditor().getEditorComponent()
					.addFocusListener(listener);
		} catch (Exception e) {

		}
	}

	/**
	 * @see java.awt.Component#removeFocusListener(FocusListener)
	 */
	public void removeFocusListener(FocusListener listener) {
		try {
			getEditor().getEditorComponent()
					.removeFocusListener(listener);
		} catch (Exception e) {

		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setName(java.lang.String)
	 */
	public void setName(String name) {
        super.setName(name);
        try {
            getEditor().getEditorComponent().setName(name);
        } catch (Exception e) {}
    }
    

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The flag is up only while the base class handles the action, so text it puts into the
		// editor passes the leading-whitespace filter.
		itemStateChangeing = true;
		super.actionPerformed(e);
		itemStateChangeing = false;
	}

	/**
	 * Unlike LimitedField, there is no minimum length, pattern or external reason. Only the first
	 * of empty-mandatory, too long and leading blank is reported, and empty-mandatory leaves valid
	 * true, so only the tooltip shows it.
	 */
	public void checkValid() {
		boolean currentValid = valid;
		boolean currentShowMandatory = showMandatory;
		valid = true;
		showMandatory = false;
		String msg = null;
		String val = getValue();
		int len = val.length();
		if (emptyNotAllowed && 0 == len) {
			// field is empty but it is not allowed to be empty ...
			showMandatory = true;
			msg = resSE.getString("msg_MandatoryField");
		} else if (len > maxLen) {
			valid = false;
			msg = MessageFormat.format(resSE.getString("msg_ExceededNumOfCharXX"),
					new Integer(maxLen),
					new Integer(len - maxLen));
		} else if (0 < len) {
			char c = val.charAt(0);
			if(false == noEmptyLeading){
				// do nothing
			} else if (numeric && 0 == c && len > 1) {
				valid = false;
				msg = resSE.getString("msg_NoLeadingZeros");
			} else if (!numeric && Character.isWhitespace(c)) {
				valid = false;
				msg = resSE.getString("msg_NoLeadingBlanks");
			}
		}
		setToolTipText(msg);
		if (!valid && currentValid) {
			border.setState(false, true);
		} else if (showMandatory && !currentShowMandatory) {
			border.setState(true, false);
		} else if ((valid && !currentValid)
				|| (!showMandatory && currentShowMandatory)) {
			border.setState(false, false);
		}
		repaint();
		// Status is set for every failed check and cleared once, on the change back to valid.
		if (!valid) {
			setStatus(msg);
		} else if (!currentValid) {
			setStatus(null);
		}
	}

	/**
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	public Dimension getMaximumSize() {
		// The maximum is the uncapped preferred size, while getPreferredSize limits the width to
		// 150.
		return super.getPreferredSize();
	}

	/**
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.width = Math.min(150, dim.width);
		return dim;
		
	}

	public boolean isOk() {
		return valid && !showMandatory;
	}

	public void setEmptyNotAllowed(boolean emptyNotAllowed) {
		this.emptyNotAllowed = emptyNotAllowed;
		border.setMandatory(emptyNotAllowed);
		// The box is laid out again right after the border change, before validity is recomputed.
		getLayout().layoutContainer(this);
		checkValid();
	}

	static int debug = 0;
	public void setSelectedItem(Object item) {
		super.setSelectedItem(item);
	}
	public void setValue(String val) {
		setSelectedItem(val);
		((JTextField) getEditor().getEditorComponent()).setCaretPosition(0);
	}

	/**
	 * A String item is returned as is, and a null item passes the cast as null. A ComboItem
	 * becomes its key, " - " and its value. Any other type is traced and yields the marker text
	 * CANNOTCAST!.
	 */
	public String getValue() {
		Object o = getEditor().getItem();
		String s = "CANNOTCAST!";
		try {
			s = (String) o;
		} catch (ClassCastException e) {
			if (o instanceof ComboItem) {
				final ComboItem ci = (ComboItem) o;
				s = ci.getKey() + " - " + ci.getValue();
			} else {
				Tracer.getInstance().trace(Tracer.ERROR,"ERROR: "+o.getClass().getName()+" can't be cast to string");
			}
		}
		return s;
	}

	/**
	 * @return String Value
	 */
	public String toString() {
		return getValue();
	}
	
    /* (non-Javadoc)
     * @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        String bg = enabled?"TextField.background":"ComboBox.disabledBackground";
        Color c = UIManager.getColor(bg);        
        getEditor().getEditorComponent().setBackground(c);
	}
	
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /* (non-Javadoc)
     * @see javax.swing.JComboBox#getSelectedIndex()
     */
    public int getSelectedIndex() {
        // Finds the editor text among the item keys instead of asking the selection model, and
        // returns the first match or -1. Every model element is cast to ComboItem and the editor
        // item to String, so both must hold.
        ComboBoxEditor e = getEditor();
        if(null == e) {
            return -1;
        }
        String s = (String) e.getItem();
        if(null == s) return -1;
        int size = dataModel.getSize();
        for(int i=0;i<size;i++) {
            ComboItem cbi = (ComboItem) dataModel.getElementAt(i);
            if(s.equals(cbi.getKey())) {
                return i;
            }
        }
        return -1;
    }
    
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }
    
    /**
     * Without a listener, the message is dropped.
     */
    protected void setStatus(String msg) {
        if(null != statusListener) { 
            statusListener.setStatus(this, msg);
        }
    }
    private StatusListener statusListener;

}
