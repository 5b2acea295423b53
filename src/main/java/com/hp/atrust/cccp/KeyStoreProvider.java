/*
 * Security provider that registers the KeyStore class as the implementation of key store type
 * "File".
 */
package com.hp.atrust.cccp;

import java.security.Provider;

public class KeyStoreProvider extends Provider {
	protected static final String theName = "HP";
	protected static final String theInfo = "Example Simple File Store Provider";
	protected static final double theVersion = 1.0;

	public KeyStoreProvider() {
		super(theName, theVersion, "Example Simple File Certificate Provider");
		put("KeyStore.File", "com.hp.atrust.cccp.KeyStore");
	}
}
