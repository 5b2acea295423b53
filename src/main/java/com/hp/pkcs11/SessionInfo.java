package com.hp.pkcs11;

public class SessionInfo {
	public final int slotID;

	public final int state;

	public final int flags;

	public final int deviceError;

	/**
	 * info holds the 4 values of CK_SESSION_INFO in its order: slot ID, state (CKS_), flags
	 * (Session.CKF_RW_SESSION, Session.CKF_SERIAL_SESSION) and the device error.
	 */
	SessionInfo(final int[] info) {
		this.slotID = info[0];
		this.state = info[1];
		this.flags = info[2];
		this.deviceError = info[3];
	}

	@Override
	public String toString() {
		return "Session on slot " + this.slotID + ": state=" + this.state + ", flags=0x" + Integer.toHexString(this.flags)
				+ ", deviceError=" + this.deviceError;
	}
}
