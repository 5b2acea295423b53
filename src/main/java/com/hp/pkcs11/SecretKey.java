/*
 * Stores a secret key as a PKCS#11 secret-key object that allows both encryption and decryption,
 * or wraps an existing handle; type serves both as the key type passed to Key and as the
 * CKA_KEY_TYPE value.
 */
package com.hp.pkcs11;

public class SecretKey extends Key implements javax.crypto.SecretKey
{
	public SecretKey(Session session, java.security.Key key, int type) throws Pkcs11Exception
	{
		// The key's encoded bytes become the raw CKA_VALUE.
		this(session,key.getEncoded(),type);
	} /* SecretKey */

	public SecretKey(Session session, byte[] key, int type) throws Pkcs11Exception
	{
		super(type);

		Attribute[] attr = new Attribute[] 
		{ new Attribute(Attribute.CKA_CLASS,Attribute.CKO_SECRET_KEY)
			,new Attribute(Attribute.CKA_KEY_TYPE,type)
			,new Attribute(Attribute.CKA_ENCRYPT,true)
			,new Attribute(Attribute.CKA_DECRYPT,true)
			,new Attribute(Attribute.CKA_VALUE,key)
		};

		set(session.createObject(attr));
	} /* SecretKey */

	SecretKey(Session session, int handle, int type)
	{
		super(session,handle,Attribute.CKO_SECRET_KEY,type);
	} /* SecretKey */

} /* SecretKey */
