package com.hp.pkcs11;

/**
 * Receives slot events together with the Pkcs11 instance that reported them.
 */
public interface SlotListener {
	/**
	 * When a slot event occurs
	 * 
	 * @param pkcs11
	 *            the pkcs11 interface
	 * @param slot
	 *            the slot for which an event occured
	 */
	public void slotEventOccured(Pkcs11 pkcs11, int slot);

}
