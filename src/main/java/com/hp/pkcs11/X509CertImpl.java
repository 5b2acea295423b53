package com.hp.pkcs11;

import com.hp.atrust.tools.Tracer;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Extends the Sun X509CertImpl so that it can be instantiated by the Sun
 * Certificate factory; this is done by supplying the CKA_VALUE attribute of
 * the PKCS#11 object as this is in X509 DER format.
 * 
 * Also provided is a static method for obtaining X509 object instances of all
 * the Certificates in a given Session.
 * 
 * 
 */
public class X509CertImpl extends sun.security.x509.X509CertImpl {

	private ObjectHandle handle;

	private Attribute[] attrs;

	private String alias;

	/**
	 * Constructor.
	 */
	private X509CertImpl(final ObjectHandle oh, final Attribute[] at) throws CertificateException {
		// at[6] is CKA_VALUE only because of the order of attr in getCertificates; reordering that
		// array breaks this constructor.
		super(at[6].getValue());
		this.handle = oh;
		this.attrs = at;
		this.alias = X509CertImpl.createAlias(this);
	}

	/**
	 * Get certificates.
	 */
	public static Vector getCertificates(final Session s) throws Pkcs11Exception,
			CertificateException {
		final int[] attr = { Attribute.CKA_CLASS, Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKA_TOKEN,
				Attribute.CKA_LABEL, Attribute.CKA_ID, Attribute.CKA_SUBJECT, Attribute.CKA_VALUE,
				Attribute.CKA_ISSUER, Attribute.CKA_SERIAL_NUMBER };
		// One certificate per matching object. Objects whose attributes return
		// CKR_ATTRIBUTE_TYPE_INVALID are skipped, while any other PKCS#11 error stops the loop and
		// propagates.
		final Vector ret = new Vector();

		try {
			Attribute a[] = new Attribute[2];
			a[0] = new Attribute(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE);
			a[1] = new Attribute(Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKC_X_509);
			final ObjectHandle[] oh = s.findObjects(a);

			if (null != oh) {
				for (int i = 0; i < oh.length; i++) {
					try {
						// Values come back in the order of attr.
						a = s.getAttributeValue(oh[i], attr);
						final X509CertImpl cd = new X509CertImpl(oh[i], a);

						ret.add(cd);
					} catch (final Pkcs11Exception pe) {
						if (pe.getCode() != Pkcs11Exception.CKR_ATTRIBUTE_TYPE_INVALID) {
							throw pe;
						} else {
							Tracer
									.getInstance()
									.trace(
											Tracer.PKCS11,
											"com.hp.pkcs11.X509CertImpl.getCertificates: getAttributeValue returned CKR_ATTRIBUTE_TYPE_INVALID");
						}
					}
				} /* for */
			} /* if */
		} /* try */
		finally {
			// The session is closed in every case, including on exceptions, so the caller's
			// Session cannot be used after this call.
			s.close();
		} /* finally */

		return ret;
	}

	/**
	 * The alias is the subject DN string, so certificates with the same subject share an alias.
	 */
	private static String createAlias(final X509Certificate x509certificate) {
		return x509certificate.getSubjectDN().toString();
	}

	public String getAlias() {
		return this.alias;
	}

}
