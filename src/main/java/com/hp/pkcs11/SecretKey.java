package com.hp.pkcs11;

public class SecretKey extends Key implements javax.crypto.SecretKey
{
	/**
	 * Uses the encoded form of key as the raw key value.
	 */
	public SecretKey(Session session, java.security.Key key, int type) throws Pkcs11Exception
	{
		this(session,key.getEncoded(),type);
	} /* SecretKey */

	/**
	 * Imports raw key bytes as a token secret key allowed to encrypt and decrypt. type is both the
	 * CKA_KEY_TYPE value and the type given to Key.
	 */
	public SecretKey(Session session, byte[] key, int type) throws Pkcs11Exception
	{
		super(type);

		Attribute[] attr = new Attribute[] 
		{ new Attribute(0,4) // CKA_CLASS, CKO_SECRET_KEY
			,new Attribute(256,type) // CKA_KEY_TYPE
			,new Attribute(260,true) // CKA_ENCRYPT
			,new Attribute(261,true) // CKA_DECRYPT
			,new Attribute(17,key) // CKA_VALUE
		};

		set(session.createObject(attr));
	} /* SecretKey */

	SecretKey(Session session, int handle, int type)
	{
		super(session,handle,4,type);
	} /* SecretKey */

} /* SecretKey */
