/*
 * Interface for fields that offer an isOk check and a setEmptyNotAllowed flag.
 */
package com.hp.atrust.dialogs.panels;

public interface ValidatedField {
	public boolean isOk();
	
	public void setEmptyNotAllowed(boolean emptyNotAllowed);
}
