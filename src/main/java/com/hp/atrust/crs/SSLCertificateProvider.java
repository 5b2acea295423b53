/*
 * Finds X.509 certificate objects labelled "C.CH.EKEY" on hardware PKCS#11 slots that hold a
 * token, logs in to the token holding one of them, and finds its RSA private key and a second
 * certificate on the same slot. listCertificates fills a map from each certificate read to its
 * object handle, and login depends on that map: a certificate not in it yields
 * CERTIFICATE_MISSING. A successful login keeps its session open in a field until logout, and
 * records the certificate, key, attributes and slot. getSSL and getRO pass these results on for
 * later use.
 */
package com.hp.atrust.crs;

import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.Key;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.hp.pkcs11.TokenInfo;
import com.id2tech.security.x509.X509CertificateImpl;
import com.smarttrust.cm.sdk.AbstractSSLCertificateProvider;
import com.smarttrust.cm.sdk.AbstractSSLSelector;
import com.smarttrust.cm.sdk.SimpleSSLSelector;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class SSLCertificateProvider extends AbstractSSLCertificateProvider {

	/**
	 * A negative sslSlot makes listCertificates scan every slot from getSlotList; zero or more
	 * restricts the scan to that one slot.
	 */
	public SSLCertificateProvider(Pkcs11 p, int sslSlot) {
		pkcs11 = p;
		mySslSlot = sslSlot;
		tracer = Tracer.getInstance();
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider(" + sslSlot + ")");
	}

	@Override
	public Vector getAllSessions() {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.getAllSessions()");
		// Always returns null.
		return null;
	}

	@Override
	public X509Certificate[] listCertificates() {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.listCertificates()");

		// Cleared on each call, so the map and both counters describe only the latest scan;
		// getHwSlotCount and getCertCount read the counters afterwards.
		certs.clear();
		foundHwSlots = 0;
		foundCerts = 0;

		try {
			int[] slots;
			if (mySslSlot < 0) { // Implicit CRS - SSL cert must be discovered on all slots
				slots = pkcs11.getSlotList(true);
				tracer.trace(Tracer.INFO, slots.length + " slots found");
			} else { // Explicit CRS - SSL cert slot already known
				slots = new int[1];
				slots[0] = mySslSlot;
			}
			for (int i = 0; i < slots.length; ++i) {
				// Only hardware slots are counted and searched; other slots are skipped without
				// tracing.
				if (pkcs11.getSlotInfo(slots[i]).isHwSlot()) {
					++foundHwSlots;
					if (!pkcs11.getSlotInfo(slots[i]).isTokenPresent()) {
						continue; // No token present
					}
					Session sess = null;
					try {
						sess = pkcs11.openSession("LIS", slots[i], false);

						Attribute[] filter;
						// The filter matches only X.509 certificate objects with the fixed label,
						// so other certificates on the card never reach the map.
						filter = new Attribute[3];
						filter[0] = new Attribute(Attribute.CKA_CLASS,
								Attribute.CKO_CERTIFICATE);
						filter[1] = 
							new Attribute(Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKC_X_509);
						filter[2] = new Attribute(Attribute.CKA_LABEL,
								"C.CH.EKEY");
						ObjectHandle[] handles = sess.findObjects(filter);
						// A null result means no object matched the filter on this slot.
						if (null == handles) {
							tracer.trace(Tracer.INFO, "no cert on slot "
									+ slots[i]);
							continue;
						}
						tracer.trace(Tracer.INFO, handles.length
								+ " certs on " + pkcs11.getSlotInfo(slots[i]));

						for (int j = 0; j < handles.length; ++j) {
							try {
								int[] a = new int[] { Attribute.CKA_VALUE };
								Attribute[] attr = sess.getAttributeValue(
										handles[j], a);
								// A certificate whose value comes back missing is traced and
								// skipped instead of being parsed.
								if (null == attr || 1 > attr.length
										|| null == attr[0]) {
									tracer.trace(Tracer.INFO,
											"Cert " + j + " not readable on "
													+ pkcs11.getSlotInfo(slots[i]));
									continue;  // Cert not readable
								}
								X509CertificateImpl cert = new X509CertificateImpl(
										attr[0].getValue());
								// The certificate itself is the map key so login can find the
								// handle from the certificate the caller picked; a certificate
								// equal to one already stored replaces that entry's handle.
								certs.put(cert, handles[j]);
								++foundCerts;
								tracer.trace(Tracer.PKCS11, "Certificate "
										+ j + ": " + cert);
							} catch(Pkcs11Exception pe) {
								/*
								 * Skip to next cert if pkcs11 exception
								 * is CKR_ATTRIBUTE_TYPE_INVALID(0x12).
								 */
								
								if(pe.getCode() != Pkcs11Exception.CKR_ATTRIBUTE_TYPE_INVALID){
									// Only CKR_ATTRIBUTE_TYPE_INVALID skips just this certificate;
									// any other PKCS#11 error leaves the handle loop and reaches
									// the per-slot catch below, which drops the rest of this slot.
									throw pe;
								}else{
									tracer.trace(Tracer.PKCS11, "com.hp.atrust.crs.SSLCertificateProvider.listCertificates: " +
											"getAttributeValue returned CKR_ATTRIBUTE_TYPE_INVALID");
								}
							}
						} // for each handle
					} catch (Throwable t) {
						// A failure on one slot is traced and the scan moves on to the next slot;
						// the finally block closes the slot's session either way.
						tracer.traceError(t);
					} finally {
						if (null != sess) {
							sess.close();
						}
					}
				} // is hardware slot
			} // for all slots
		} catch (Throwable t) {
			tracer.traceError(t);
		}

		// Returns null, not an empty array, when no certificate could be read.
		if (0 == foundCerts) { // No SSL certificates on any smart card found
			return null;
		}
		// foundCerts is reused as the write index, so after the loop it equals the number of
		// distinct certificates returned.
		X509Certificate[] ret = new X509Certificate[certs.size()];
		foundCerts = 0;

		for (Iterator it = certs.keySet().iterator(); it.hasNext();) {
			X509Certificate cert = (X509Certificate) it.next();
			ret[foundCerts] = cert;
			// myDefCert ends up as the last certificate in map order that the selector accepts; if
			// none is accepted it keeps the value from an earlier call.
			if (mySelector.isSSLCertificate(ret[foundCerts])) {
				myDefCert = ret[foundCerts];
			}
			++foundCerts;
		}
		return ret;
	}

	/**
	 * Searches the logged-in certificate's slot for a second certificate and stores it with its
	 * CKA_LABEL and CKA_ID. Any failure, including finding nothing, is only traced and leaves
	 * myROCert and myROAttr null.
	 */
	private void findMatchingRO() {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.findMatchingRO()");
		Session sess = null;
		try {
			myROCert = null;
			myROAttr = null;
			// Depends on login having set myCertSlot before this call.
			myROSlot = myCertSlot;
			if (-1 == myROSlot) {
				throw new CrsException("No Slot set");
			}

			tracer.trace(Tracer.INFO, "RO (Sign) token: "
					+ pkcs11.getTokenInfo(myROSlot));

			String certLabel = CommonData.getInstance().getString(
					"ro.cert.label", "C.CH.EKEY");
			// An empty configured label is treated as no label, so the filter shrinks to the two
			// class and type attributes.
			if (null != certLabel && 0 == certLabel.length()) {
				certLabel = null;
			}
			sess = pkcs11.openSession("MAT", myROSlot, false);
			try {
				Attribute[] filter;
				filter = new Attribute[(null == certLabel) ? 2 : 3];
				filter[0] = new Attribute(Attribute.CKA_CLASS,
						Attribute.CKO_CERTIFICATE);
				filter[1] = 
					new Attribute(Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKC_X_509);
				if (null != certLabel) {
					filter[2] =
							new Attribute(Attribute.CKA_LABEL, certLabel);
				}
				ObjectHandle[] handles = sess.findObjects(filter);
				if (null != handles) {
					for (int j = 0; j < handles.length; ++j) {
						int[] a = new int[] { Attribute.CKA_VALUE,
								Attribute.CKA_LABEL,
								Attribute.CKA_ID };
						Attribute[] attr = sess.getAttributeValue(handles[j], a);
						X509CertificateImpl cert = new X509CertificateImpl(
								attr[0].getValue());
						// Without a label filter, only certificates whose key usage bit 1
						// (nonRepudiation in X.509) is set are taken; certificates with no key
						// usage extension are skipped.
						if (null == certLabel) { // Only use non repudiation
													// certs
							if (null == cert.getKeyUsage()
									|| !cert.getKeyUsage()[1/* NON_REPUDIATION_KEY_USAGE */]) {
								continue;
							}
						}
						myROCert = cert;
						a = new int[] { Attribute.CKA_LABEL,
								Attribute.CKA_ID };
						// The order here makes myROAttr[0] the label and myROAttr[1] the CKA_ID.
						myROAttr = sess.getAttributeValue(handles[j], a);
						tracer.trace(Tracer.INFO, "RO (Sign) slot:  " + myROSlot
								+ " Cert label: " + myROAttr[0]);
						// The first certificate accepted wins.
						break;
					}
				}
			} finally {
				sess.close();
			}
			if (null == myROCert || null == myROAttr) {
				// Thrown only to reach the catch below, which traces it.
				throw new CrsException("No RO Sig Cert or Attr found "
						+ myROCert + ", " + myROAttr);
			}
		} catch (Exception e) {
			tracer.traceError(e);
		}
	}

	/**
	 * Returns SUCCESS, CERTIFICATE_MISSING, BAD_PIN or GENERAL_FAILURE. The pin argument is not
	 * read; sess.login receives null after the Splash PIN prompt is shown.
	 */
	public int login(X509Certificate cert, String pin) {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.login() " + cert
				+ " Previously logged in: " + loggedIn + " session " + session);
		ResourceBundle resources = ResourceBundle.getBundle("crs");
		
		// Closes any earlier session and clears the earlier results, so a failed login leaves no
		// certificate or key from a previous one.
		logout();
		myCert = null;
		myKey = null;
		myCertAttr = null;
		lastError = null;
		// Needs a prior listCertificates call; the handle also supplies the slot through its
		// session.
		ObjectHandle certHandle = (ObjectHandle) certs.get(cert);
		if (null == certHandle) {
			return CERTIFICATE_MISSING;
		}
		Session sess = null;
		try {
			TokenInfo tokenInfo = pkcs11.getTokenInfo(certHandle.getSession().getSlotID());
			tracer.trace(Tracer.INFO, "RO (SSL) token:  " + tokenInfo);
			
			// A token without a pin pad is refused unless pinpad.required is set to false; the
			// default is true.
			if(!tokenInfo.hasPinPad()) {
				boolean isRequiredPinPad = CommonData.getInstance().getBool("pinpad.required", true);
				if(isRequiredPinPad) {
					tracer.trace(Tracer.ERROR, "Cardreader is not in PinPad mode, please check configuration.");
					lastError=new CrsException(
							resources.getString("msg_Pinpad" ));
					return GENERAL_FAILURE;
				}
			} 
				
			tracer.trace(Tracer.PKCS11, "SSL Login ... ");
			Splash.showPinMessage(CommonData.getInstance().explorer.getLayeredPane(),
                                                      resources.getString("msg_LogonPIN") );
			Splash.beep();
			sess = pkcs11.openSession("LIN", certHandle.getSession().getSlotID(), false);
			// myCertAttr[0] is the label and myCertAttr[1] the CKA_ID; when ro.key.label is unset,
			// that CKA_ID selects the private key, tying the key to the certificate.
			int[] a = new int[] { Attribute.CKA_LABEL, Attribute.CKA_ID };
			myCertAttr = sess.getAttributeValue(certHandle, a);
			sess.login(null, false);
			tracer.trace(Tracer.PKCS11, "OK");
			Splash.showMessage(CommonData.getInstance().explorer.getLayeredPane(), resources.getString("msg_ConnectWait"));
			String keyLabel = CommonData.getInstance().getString("ro.key.label", null);
			
			Attribute[] keyAttrs = new Attribute[3];
			keyAttrs[0] = new Attribute(Attribute.CKA_CLASS, Attribute.CKO_PRIVATE_KEY);
			keyAttrs[1] =
					new Attribute(Attribute.CKA_KEY_TYPE, Key.CKK_RSA);
			if (null == keyLabel) {
				keyAttrs[2] = myCertAttr[1];
			} else {
				keyAttrs[2] = new Attribute(Attribute.CKA_LABEL, keyLabel);
			}
			ObjectHandle[] keyHandles = sess.findObjects(keyAttrs);
			// A null result means no matching key; when several match, the first is used.
			if (null == keyHandles) {
				tracer.trace(Tracer.ERROR, "SSL Login: No Key");
				return CERTIFICATE_MISSING;
			}
			myKey = (PrivateKey) Key.getInstance(keyHandles[0], Key.CKK_RSA);
			myCert = (X509CertificateImpl) cert;
			// findMatchingRO reads myCertSlot, so the slot must be set first; if it finds nothing,
			// login still succeeds.
			myCertSlot = sess.getSlotID();
			findMatchingRO();
			// Ownership passes to the field and sess is cleared so the finally block does not
			// close the live session.
			session = sess;
			sess = null;
			loggedIn = true;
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
			// Throwables that are not Exceptions are wrapped so getLastLoginError always returns
			// an Exception.
			lastError = (t instanceof Exception) ? (Exception) t : new Exception(t);
			tracer.traceError(t);
			
		} finally {
			if (null != sess) {
				sess.close();
			}
			
		}
		return GENERAL_FAILURE;
	}

	@Override
	public void logout() {
		tracer.trace(Tracer.PKCS11, "logout()");
		// loggedIn is cleared even when there is no session; a failing logout is traced and close
		// is still attempted.
		loggedIn = false;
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

	} // logout

	@Override
	public boolean isLoggedIn() {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.isLoggedIn() "
				+ session);
		// The answer depends on the session field, not on the loggedIn flag.
		return null != session;
	} // isLoggedIn

	@Override
	public boolean isPinRequired(X509Certificate certificate) {
		tracer.trace(Tracer.PKCS11,
				"SSLCertificateProvider.isPinRequired() ");
		return false;
	}

	public Attribute[] getCertAttr() {
		tracer.trace(Tracer.PKCS11,
				"SSLCertificateProvider.getCertAttr()");
		return myCertAttr;
	}

	public int getCertSlot() {
		return myCertSlot;
	}

	@Override
	public X509Certificate getDefaultCertificate() {
		tracer.trace(Tracer.PKCS11,
				"SSLCertificateProvider.getDefaultCertificate() "
						+ ((null != myCert) ? myCert : myDefCert));
		// After a successful login the logged-in certificate takes precedence over the one chosen
		// by listCertificates.
		if (null != myCert) {
			return myCert;
		}
		return myDefCert;
	}

	public X509Certificate getCertificate() {
		tracer.trace(Tracer.PKCS11,
				"SSLCertificateProvider.getCertificate() " + myCert);
		return myCert;
	}

	public PrivateKey getKey() {
		tracer.trace(Tracer.PKCS11, "SSLCertificateProvider.getKey() " + myKey);
		return myKey;
	}

	public RO getSSL() {
		return new RO(myCert, myCertSlot, myCertAttr,
				myKey);
	}

	public RO getRO() {
		// No private key is passed for this certificate.
		return new RO(myROCert, myROSlot, myROAttr, null);
	}

	@Override
	public Exception getLastLoginError() {
		// PKCS#11 errors are turned into a CrsException carrying the user message for
		// "msg_AuthError"; other errors are returned unchanged.
		if (lastError != null && lastError instanceof Pkcs11Exception) {
			return new CrsException(
					((Pkcs11Exception) lastError).getUserMessage("msg_AuthError"));
		}
		return lastError;
	}

	public int getHwSlotCount() {
		return foundHwSlots;
	}

	public int getCertCount() {
		return foundCerts;
	}

	private Pkcs11 pkcs11;
	private Session session;
	private X509CertificateImpl myCert;
	private PrivateKey myKey;
	private HashMap certs = new HashMap();
	private Attribute[] myCertAttr;
	private int myCertSlot;
	private int myROSlot = -1;
	private X509CertificateImpl myROCert = null;
	private Attribute[] myROAttr = null;
	private Tracer tracer = null;
	private Exception lastError = null;
	private X509Certificate myDefCert;
	private AbstractSSLSelector mySelector = new SimpleSSLSelector("", "");
	/**
	 * Stays -1 until the first listCertificates call.
	 */
	private int foundHwSlots = -1;
	private int foundCerts = -1;
	private int mySslSlot = -1; // <0: Implicit CRS(cert label auto discovery),
	// >=0:Explicit CRS(cert on smart card)

	private boolean loggedIn = false;

}
