/*
 * Stand-in for iaik.security.ssl.ChainVerifier of IAIK iSaSiLk: decides whether a server's
 * certificate chain is trusted. SSLClientContext asks it from the trust manager it hands to JDK
 * JSSE; the signature and date checks use java.security.cert.
 */
package iaik.security.ssl;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Accepts a chain when every certificate in it is within its validity period, each is signed by
 * the next one, and one of them is trusted. When the last certificate is not trusted itself, its
 * issuer is asked of getIssuerCertificate and must be trusted. No chain (an anonymous server) is
 * accepted only when null is trusted.
 */
public class ChainVerifier {

	/** The trusted certificates, each stored as key and value. */
	protected Hashtable trustedCerts = new Hashtable();

	/** Whether a server without certificate is trusted. */
	protected boolean nullTrusted = false;

	/** Certificates already verified up to a trusted certificate, each stored as key and value. */
	private final Hashtable cachedCerts = new Hashtable();

	public ChainVerifier() {
	}

	/**
	 * @param cert a certificate to trust; null trusts servers that send no certificate
	 */
	public void addTrustedCertificate(X509Certificate cert) {
		if (null == cert) {
			nullTrusted = true;
		} else {
			trustedCerts.put(cert, cert);
		}
	}

	/**
	 * @param cert a certificate to trust no longer; null stops trusting servers without certificate
	 */
	public void removeTrustedCertificate(X509Certificate cert) {
		if (null == cert) {
			nullTrusted = false;
		} else {
			trustedCerts.remove(cert);
			clearCachedCertificates();
		}
	}

	/**
	 * Forgets which certificates were verified, so each is checked again up to a trusted one.
	 */
	protected void clearCachedCertificates() {
		cachedCerts.clear();
	}

	protected boolean isTrustedCertificate(X509Certificate cert) {
		if (null == cert) {
			return nullTrusted;
		}
		return trustedCerts.containsKey(cert);
	}

	/**
	 * @return the issuer of the given certificate among the trusted certificates, or null
	 */
	protected X509Certificate getIssuerCertificate(X509Certificate cert) {
		for (Enumeration e = trustedCerts.elements(); e.hasMoreElements();) {
			X509Certificate t = (X509Certificate) e.nextElement();
			if (t.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return the subjects of the trusted certificates
	 */
	public Principal[] getTrustedPrincipalsArray() {
		Principal[] ret = new Principal[trustedCerts.size()];
		int i = 0;
		for (Enumeration e = trustedCerts.elements(); e.hasMoreElements();) {
			ret[i++] = ((X509Certificate) e.nextElement()).getSubjectX500Principal();
		}
		return ret;
	}

	/**
	 * @return the subjects of the trusted certificates
	 */
	public Enumeration getTrustedPrincipals() {
		return new Vector(Arrays.asList(getTrustedPrincipalsArray())).elements();
	}

	/**
	 * @param chain the server chain, the server's own certificate first; null or empty if the
	 *        server sent none
	 * @param transport the link being set up
	 * @return whether the chain is trusted
	 */
	public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
		if (null == chain || 0 == chain.length) {
			return isTrustedCertificate(null);
		}
		try {
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				cert.checkValidity();
				if (cachedCerts.containsKey(cert) || isTrustedCertificate(cert)) {
					remember(chain, i);
					return true;
				}
				X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] : getIssuerCertificate(cert);
				if (null == issuer || !issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					return false;
				}
				cert.verify(issuer.getPublicKey());
				if (i + 1 == chain.length) {
					issuer.checkValidity();
					if (!isTrustedCertificate(issuer)) {
						return false;
					}
					remember(chain, i);
					return true;
				}
			}
		} catch (Exception e) {
			// expired, not yet valid, or a signature that does not verify
		}
		return false;
	}

	private void remember(X509Certificate[] chain, int last) {
		for (int i = 0; i <= last; i++) {
			cachedCerts.put(chain[i], chain[i]);
		}
	}
}
