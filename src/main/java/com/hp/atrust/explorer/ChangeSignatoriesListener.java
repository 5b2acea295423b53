/*
 * Callback interface whose implementations receive a ChangeSignatoriesEvent through
 * changeSignatories.
 */
package com.hp.atrust.explorer;

import java.util.EventListener;

public abstract interface ChangeSignatoriesListener extends EventListener {
	
	public abstract void changeSignatories(ChangeSignatoriesEvent e);
	
}
