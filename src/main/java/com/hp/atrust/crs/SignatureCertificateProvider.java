/*
 * Wraps one known certificate, its slot and its CKA_LABEL/CKA_ID attributes, and on login opens a
 * session on that slot and finds the RSA private key that matches it. Either constructor supplies
 * these values, and login accepts only that same certificate. A successful login keeps the session
 * in a field until logout or the next login.
 */
package com.hp.atrust.crs;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.Key;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.id2tech.security.x509.X509CertificateImpl;
import com.smarttrust.cm.sdk.AbstractSignatureCertificateProvider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class SignatureCertificateProvider extends
		AbstractSignatureCertificateProvider {

	public SignatureCertificateProvider(Pkcs11 p, RO ro) {
		pkcs11 = p;
		// The cast requires an X509CertificateImpl; any other certificate type throws
		// ClassCastException here.
		myCert = (X509CertificateImpl) ro.cert;
		myCertAttr = ro.attr;
		myCertSlot = ro.slot;
		tracer = Tracer.getInstance();
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider(pkcs11, ro) " + ro);
	}

	public SignatureCertificateProvider(Pkcs11 p, X509Certificate cert,
			Attribute[] certAttr, int certSlot) {
		pkcs11 = p;
		myCert = (X509CertificateImpl) cert;
		myCertAttr = certAttr;
		myCertSlot = certSlot;
		tracer = Tracer.getInstance();
		tracer.trace(Tracer.PKCS11, "SignatureCertificateProvider(pkcs11, cert) " + cert);
	}

	public Vector getAllSessions() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.getAllSessions()");
		return null;
	}

	public X509Certificate getCertificate() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.getCertificate() " + myCert);
		return myCert;
	}

	public PrivateKey getKey() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.getKey() " + myKey);
		return myKey;
	}

	public X509Certificate[] listCertificates() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.listCertificates() " + myCert);
		// Always a one-element array holding the wrapped certificate.
		return new X509Certificate[] { myCert };
	}

	/**
	 * The pin argument is not read. Returns SUCCESS, CERTIFICATE_MISSING, BAD_PIN or
	 * GENERAL_FAILURE, clearing the key and last error first.
	 */
	public int login(X509Certificate cert, String pin) {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.login() " + cert);
		myKey=null;
		lastError=null;
		// A null or different certificate fails the equals check and yields CERTIFICATE_MISSING
		// before any session is opened.
		if (!myCert.equals(cert)) {
			return CERTIFICATE_MISSING;
		}
		Session sess = null;
		try {
			sess = pkcs11.openSession("LOG", myCertSlot, false);
			Pin.reset(sess);
			String keyLabel = CommonData.getInstance().getString("ro.key.label", null);
			Attribute[] keyAttrs = new Attribute[3];
			keyAttrs[0] = new Attribute(Attribute.CKA_CLASS,
					Attribute.CKO_PRIVATE_KEY);
			keyAttrs[1] = new Attribute(Attribute.CKA_KEY_TYPE, Key.CKK_RSA);
			if (null == keyLabel) {
				// myCertAttr[1] must be the certificate's CKA_ID, as in the label-then-ID arrays
				// built by SSLCertificateProvider, so the key is found by the certificate's ID.
				keyAttrs[2] = myCertAttr[1];
			} else {
				keyAttrs[2] = new Attribute(Attribute.CKA_LABEL, keyLabel);
			}
			ObjectHandle[] keyHandles = sess.findObjects(keyAttrs);
			for(int i=0; i<keyAttrs.length; ++i) {
				tracer.trace(Tracer.PKCS11, keyAttrs[i].toString());
			}
			// A null result means no matching key; when several match, the first is used.
			if (null == keyHandles) {
				return CERTIFICATE_MISSING;
			}
			myKey = (PrivateKey) Key.getInstance(keyHandles[0], Key.CKK_RSA);
			tracer.trace(Tracer.PKCS11, "Key: "+myKey);
			// A session from an earlier login is closed without logout before the new one replaces
			// it.
			if (null != session) {
				try {
					session.close();
				} catch (Throwable t) {
					tracer.traceError(t);
				}
			}
			// Ownership passes to the field and sess is cleared so the finally block does not
			// close the live session.
			session = sess;
			sess = null;
			return SUCCESS;
		} catch (Pkcs11Exception ex) {
			lastError = ex;
			tracer.traceError(ex);
			if (Pkcs11Exception.CKR_PIN_INCORRECT == ex.getCode()) {
				// Only an incorrect PIN maps to BAD_PIN; other PKCS#11 errors fall through to
				// GENERAL_FAILURE with lastError set.
				return BAD_PIN;
			}
		} catch (Throwable t) {
			// Non-PKCS#11 failures are only traced, so lastError stays null even though
			// GENERAL_FAILURE is returned.
			tracer.traceError(t);
		} finally {
			if (null != sess) {
				sess.close();
			}
		}
		return GENERAL_FAILURE;
	}

	public void logout() {
		tracer.trace(Tracer.PKCS11, "SignatureCertificateProvider.logout()");
		if (null == session)
			return;
		try {
			session.logout();
		} catch (Throwable t) {
			tracer.traceError(t);
		} finally {
			try {
				session.close();
			} catch (Throwable t) {
				tracer.traceError(t);
			}
		}
		session = null;

	}// logout

	public boolean isLoggedIn() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.isLoggedIn()");
		// The answer depends only on whether a session is held.
		return null != session;
	}// isLoggedIn

	public boolean isPinRequired(X509Certificate certificate) {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.isPinRequired()");
		return false;
	}

	@Override
	public X509Certificate getDefaultCertificate() {
		tracer.trace(Tracer.PKCS11,
				"SignatureCertificateProvider.getDefaultCertificate()");
		return myCert;
	}

	@Override
	public Pkcs11Exception getLastLoginError() {
		return lastError;
	}

	private Pkcs11 pkcs11;
	private Session session;
	private X509CertificateImpl myCert;
	private PrivateKey myKey;
	private Attribute[] myCertAttr;
	private int myCertSlot;
	private Tracer tracer = null;
	private Pkcs11Exception lastError = null;

}
