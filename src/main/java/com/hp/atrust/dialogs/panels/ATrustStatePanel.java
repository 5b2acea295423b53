package com.hp.atrust.dialogs.panels;

import com.hp.atrust.constants.Constants;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Provides generic methods to easily read, write and initialize fields
 * 
 */
public abstract class ATrustStatePanel extends StatePanel {
	/**
	 * The key values the fields are compared against when reading
	 */
	protected Map oldKeyValues;

	protected final Map newKeyValues;

	/**
	 * Holds only the keys that differ from oldKeyValues after the last read. It is null when
	 * nothing changed or after refreshOldKeyValues.
	 */
	protected Map updKeyValues;

	/**
	 * Maps field keys to their components
	 */
	protected Map keyComps = new HashMap();

	/**
	 * Stores keys of mandatory fields
	 */
	protected Set mandatoryKeys = new HashSet();

	/**
	 * Stores keys of writable fields
	 */
	protected Set writableKeys = new HashSet();

	/**
	 * Stores keys of fields that are initially empty
	 */
	protected Set initialEmptyKeys = new HashSet();

	/**
	 * The CCCP action to run at the end of this panel, null for none.
	 */
	protected String cccpAction;

	/**
	 * When true, readFields checks every ValidatedField it reads, not only those whose value
	 * changed.
	 */
	protected boolean validate = false;

	/**
	 * Sets up this instance of ATrustStatePanel and passes state and panel to
	 * StatePanel(int,String).
	 * 
	 * @param state
	 *            the state panel to go to after this one
	 * @param keyValues
	 *            A map of key/value pairs containing this panel's data (a null
	 *            value will result in a NullPointerException)
	 * @param panel
	 *            the name of the panel
	 */
	public ATrustStatePanel(int state, Map keyValues, String panel) {
		this(state, keyValues, panel, false);
	}

	public ATrustStatePanel(int state, Map keyValues, String panel,
			boolean validate) {
		super(state, panel);
		// Only this copy is the baseline for change detection. The caller's map itself becomes
		// newKeyValues, so later writes are visible to the caller. A null map throws here.
		oldKeyValues = new HashMap(keyValues);
		this.validate = validate;
		newKeyValues = keyValues;
	}

	/**
	 * Associates a key with a component, and marks this field writable, if
	 * writable is true.
	 * 
	 * @param key
	 *            the field's key
	 * @param comp
	 *            the field's component
	 * @param writable
	 *            determines whether this field is writable
	 */
	protected void addField(String key, JComponent comp, boolean writable,
			boolean mandatory, boolean initialEmpty) {
		// A null component gets no mapping, yet the key can still be marked writable, initially
		// empty or mandatory.
		if (null != comp) {
			keyComps.put(key, comp);
		}
		if (writable) {
			writableKeys.add(key);
			watchFocus(comp);
		}
		if (initialEmpty) {
			initialEmptyKeys.add(key);
		}
		if (mandatory) {
			mandatoryKeys.add(key);
			if (comp instanceof ValidatedField)
				((ValidatedField) comp).setEmptyNotAllowed(true);
		}
	}

	public String getCccpAction() {
		return cccpAction;
	}

	public void setCccpAction(final String action) {
		cccpAction = action;
	}

	/**
	 * Returns a handle to the map containing key/value pairs for this panel
	 * 
	 * @return the map of key values
	 */
	public Map getNewKeyValues() {
		return newKeyValues;
	}

	public void refreshOldKeyValues() {
		// The new baseline is the current values with the pending changes on top. Clearing
		// updKeyValues means the next read starts without changes.
		oldKeyValues = new HashMap();
		if (null != newKeyValues) {
			oldKeyValues.putAll(newKeyValues);
		}
		if (null != updKeyValues) {
			oldKeyValues.putAll(updKeyValues);
		}
		updKeyValues = null;
	}

	public void setNotEmpty(String key) {
		initialEmptyKeys.remove(key);
	}

	void dumpKeys(String name, Map map) {
		System.out.print(name + " contains ");
		if (null != map) {
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				System.out.print(key + "=" + map.get(key) + ", ");
			}
		}
		System.out.println("");
	}

	/**
	 * Merges the pending changes into newKeyValues and returns only those changes. It returns
	 * null, and merges nothing, when the last read found no change.
	 */
	public Map getKeyValues() {
		if (null != updKeyValues) {
			newKeyValues.putAll(updKeyValues);
			return updKeyValues;
		}
		return null;
	}

	/**
	 * Reads key values from the fields into this instance's key/value map
	 * 
	 * @return true if one of the values have been changed and the field becomes
	 *         dirty (determined by comparing them to the old key values)
	 * @throws FieldException
	 *             passes on any thrown exception. in addition, if an
	 *             unrecognized component type is detected, a BUG exception is
	 *             thrown.
	 */
	public boolean readFields() throws FieldException {
		return readFields(false);
	}

	/**
	 * Reads key values from the fields into this instance's key/value map
	 * 
	 * @param checkreadonly
	 *            If true, also reads all the read-only fields
	 * @return true if one of the values have been changed and the field becomes
	 *         dirty (determined by comparing them to the old key values)
	 * 
	 * @throws FieldException
	 *             passes on any thrown exception. in addition, if an
	 *             unrecognized component type is detected, a BUG exception is
	 *             thrown.
	 */
	public boolean readFields(final boolean checkreadonly) throws FieldException {
		boolean exception = false;
		// A new map on every read, so entries from an earlier read never carry over.
		updKeyValues = new HashMap();

		try {
			boolean changed = false;
			Iterator compsIt = keyComps.keySet().iterator();
			while (compsIt.hasNext()) {
				String key = (String) compsIt.next();
				if (writableKeys.contains(key) || checkreadonly) {
					JComponent comp = (JComponent) keyComps.get(key);
					String prevString = (String) oldKeyValues.get(key);
					String currentString = null;
					if (comp instanceof JCheckBox) {
						boolean currentSel = ((JCheckBox) comp).isSelected();
						currentString = currentSel ? "1" : "0";
					} else if (comp instanceof DateField) {
						DateField field = (DateField) comp;
						currentString = field.getDate();
					} else if (comp instanceof LimitedField) {
						LimitedField field = (LimitedField) comp;
						// Both sides are trimmed, so an edit that only adds or removes surrounding
						// blanks is not a change: an old value "abc " and a field holding " abc"
						// both compare as "abc".
						currentString = field.getText().trim();
						if (null != prevString) {
							prevString = prevString.trim();
						}
					} else if (comp instanceof PredefField) {
						PredefField predef = (PredefField) comp;
						currentString = predef.getValue();
					} else if (comp instanceof ComboField) {
						ComboField combo = (ComboField) comp;
						ComboItemInterface sel = (ComboItemInterface) combo
								.getSelectedItem();
						// No selection reads as "", never null.
						currentString = null == sel ? "" : sel.getKey();
					} else if (comp instanceof JLabel) {
						currentString = ((JLabel) comp).getText();
					} else {
						throw new FieldException(
								"BUG: Couldn't read fields that aren't JCheckBox, DateField, LimitedField, ComboField or JLabel:\n"
										+ key);
					}
					// Every read field is written back, changed or not; only changed ones go to
					// updKeyValues.
					newKeyValues.put(key, currentString);
					boolean thisFieldChanged = !currentString
							.equals(prevString);
					if (thisFieldChanged) {
						changed = true;
						updKeyValues.put(key, currentString);
					}
					// Invalid fields are only flagged here and reported after the loop, so
					// newKeyValues already holds every read value when the exception is thrown.
					if (thisFieldChanged || validate) {
						if (comp instanceof ValidatedField
								&& !((ValidatedField) comp).isOk())
							exception = true;
					}
				}
			}
			if (exception) {
				throw new FieldException(
						resSE.getString("msg_CorrectInvalidFields"));
			}
			// The base readSpecialFields returns false, so only an override can turn the result to
			// true.
			changed |= readSpecialFields(changed);
			// An empty update map is turned into null, the value callers test for "no changes".
			if (updKeyValues.size() == 0)
				updKeyValues = null;
			return changed;
		} catch (NullPointerException x) {
			Tracer.getInstance().traceError(x);
			throw new FieldException(
					"BUG: Null pointer exception in ATrustStatePanel.readFields");
		}
	}

	/**
	 * Writes key values from this instance's key/value map to the fields.
	 * 
	 * @throws FieldException
	 *             passes on any thrown exception. in addition, if an
	 *             unrecognized component type is detected, a BUG exception is
	 *             thrown.
	 */
	public void writeFields() throws FieldException {
		Iterator compsIt = keyComps.keySet().iterator();
		while (compsIt.hasNext()) {
			String key = (String) compsIt.next();
			JComponent comp = (JComponent) keyComps.get(key);
			// Keys marked initially empty are dropped from newKeyValues, and their component is
			// left with whatever it shows.
			if (!initialEmptyKeys.contains(key)) {
				String value = (String) newKeyValues.get(key);
				if (null == value) {
					value = "";
				}
				if (comp instanceof JCheckBox) {
					if ("1".equals(value)) {
						((JCheckBox) comp).setSelected(true);
					} else if ("0".equals(value) || "".equals(value)) {
						((JCheckBox) comp).setSelected(false);
					} else {
						newKeyValues.put(key, "0");
						throw new FieldException(MessageFormat.format(resSE
								.getString("msg_CannotSetCheckboxXToY"),
								new Object[] { key, value }));
					}
				} else if (comp instanceof DateField) {
					((DateField) comp).setDate(value);
				} else if (comp instanceof LimitedField) {
					((LimitedField) comp).setText(value);
				} else if (comp instanceof ComboField) {
					((ComboField) comp).selectItem(value);
				} else if (comp instanceof PredefField) {
					PredefField predef = (PredefField) comp;
					predef.setValue(value);
				} else if (comp instanceof JLabel) {
					((JLabel) comp).setText(value);
				} else {
					throw new FieldException(
							"BUG: Couldn't write to fields that aren't JCheckBox, DateField, LimitedField, ComboField or JLabel:\n"
									+ key
									+ "\n"
									+ (null != comp ? comp.getClass().getName()
											: "null"));
				}
			} else {
				newKeyValues.remove(key);
			}
			// The enabled state always follows writability, whatever value was written.
			comp.setEnabled(writableKeys.contains(key));
		}
	}

	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

	/**
	 * Initializes special fields that aren't in this class's fields map. If
	 * writing into the fieldsMap isn't possible or is impractical, override it
	 * and populate the fields from the keyValues map.
	 */
	public void initSpecialFields() {
	}

	/**
	 * Reads special fields (fields not saved in fieldsMap) and our keyValues
	 * map. If writing into the keyValues map is impractical, override it and
	 * write the field values back to this instance's keyValues map.
	 * 
	 * @param changed
	 *            the accumulated change value. if a change has occurred in any
	 *            special field, changed should be set to true.
	 * @return the updated change value (see above).
	 * @throws FieldException
	 *             if a field validation error has occurred.
	 */
	protected boolean readSpecialFields(boolean changed) throws FieldException {
		return false;
	}

	/**
	 * Removes read only fields from the passed-in map of key/value pairs.
	 * 
	 * @param keyValues
	 *            a map of key/value pairs from which to remove read-only fields
	 */
	protected void removeReadOnlyFields(Map keyValues) {
		// Changes the passed-in map in place, removing entries through the iterator.
		Iterator it = keyValues.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			if (!writableKeys.contains(key)) {
				it.remove();
			}
		}
	}

	/**
	 * Updates our values array with the values in the passed-in map - it is
	 * assumed the key/value pairs are all completed. this method should be
	 * invoked by an overriding changeState implementation to ensure all key
	 * values are updated in the next state.
	 * 
	 * @param m
	 *            a map of keys and values to update
	 */
	public void updateValues(Map m) {
		newKeyValues.putAll(m);
	}

	protected void addFieldToUpdateValues(String key) {
		// Keys with no value are not added.
		Object o = newKeyValues.get(key);
		if (null != o) {
			updKeyValues.put(key, o);
		}
	}

	/**
	 * Only interfaces declared directly on cls are scanned, not inherited ones. If any constant of
	 * an interface has changed, all of its constants are copied in, even those whose value is
	 * null. Needs a non-null updKeyValues, that is, a prior read that found changes.
	 */
	protected void addFieldsToUpdateValues(Class cls) {
		Class[] ifs = cls.getInterfaces();
		for (int i = 0; i < ifs.length; i++) {
			boolean add = false;
			Set set = Constants.getClassConstants(ifs[i]);
			Iterator it = set.iterator();
			while (it.hasNext()) {
				if (updKeyValues.containsKey(it.next())) {
					add = true;
					break;
				}
			}
			if (add) {
				it = set.iterator();
				while (it.hasNext()) {
					Object key = it.next();
					Object val = newKeyValues.get(key);
					updKeyValues.put(key, val);
				}
			}
		}
	}

	protected void removeFieldsFromUpdateValues(Map m, Class cls) {
		Set set = Constants.getClassConstants(cls);
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			if (m.containsKey(key)) {
				m.remove(key);
			}
		}
	}

	/**
	 * Traces the given exception.
	 * 
	 * @param exception
	 *            the thrown exception.
	 */
	protected void handleException(Throwable exception) {
		Tracer.getInstance().traceError(exception);
	}
}
