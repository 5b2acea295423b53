package com.hp.atrust.cccp;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/** Chain verifier used as trust manager for the SSL connection.
    Trusted certificates are kept in trustedCerts and looked up directly;
    issuer lookup and trusted principals are not supported.
 */

public class CccpChainVerifier extends ChainVerifier
{
    public void addTrustedCertificate(X509Certificate x509certificate) {
	if (null == x509certificate)
	    nullTrusted = true;
	else
	    trustedCerts.put(x509certificate,x509certificate);
    }

    public void removeTrustedCertificate(X509Certificate x509certificate) {
	if (null == x509certificate)
	    nullTrusted = false;
	else
        {
            trustedCerts.remove(x509certificate);
            clearCachedCertificates();
        }
    }
    /* (non-Javadoc)
     * @see iaik.security.ssl.ChainVerifier#isTrustedCertificate(X509Certificate)
     *
     * The member trustedCerts is treated as a hash-table.
     */
    protected boolean isTrustedCertificate(X509Certificate x509certificate) {
	if (null == x509certificate)
	    return nullTrusted;
	else
        {
            Tracer.getInstance().trace(Tracer.SSL,"Looking for server certificate: " + x509certificate);
            boolean ret = trustedCerts.containsKey(x509certificate);
            Tracer.getInstance().trace(Tracer.SSL,"Lookup with " + trustedCerts.size() + " certificates result: " + ret);
            return ret;
        }
    }

    /* (non-Javadoc)
     * @see iaik.security.ssl.ChainVerifier#getIssuerCertificate(X509Certificate)
     *  
     * Issuer certificates are not looked up.
     */
    protected java.security.cert.X509Certificate getIssuerCertificate(java.security.cert.X509Certificate x509certificate) {
    	return null;
    }

    /* (non-Javadoc)
     * @see iaik.security.ssl.ChainVerifier#getTrustedPrincipalsArray()
     *  
     * The use of Principals as issuer is not supported
     */
    public java.security.Principal[] getTrustedPrincipalsArray() {
	throw new Error("Not supported");
    }

    /* (non-Javadoc)
     * @see iaik.security.ssl.ChainVerifier#getTrustedPrincipals()
     * 
     * The use of Principals as issuer is not supported
     */
    public Enumeration getTrustedPrincipals() {
	throw new Error("Not supported");
    }

     /* (non-Javadoc)
     * @see iaik.security.ssl.ChainVerifier#verifyChain()
     * Traces the chain; the check is skipped if cms.certcheck is false.
     */
    public boolean verifyChain
        (X509Certificate[] x509certificate, SSLTransport sslTransport)
    {
	for (int i = 0; i < x509certificate.length; i++)
        {
            Tracer.getInstance().trace(Tracer.SSL,"Verifying server certificate: " + x509certificate[i]);
        }

    if(!CommonData.getInstance().getBool("cms.certcheck",true))
        return(true);
	
        boolean ret = super.verifyChain(x509certificate, sslTransport);
        Tracer.getInstance().trace(Tracer.SSL,"Verify with " + trustedCerts.size() + " certificates result: " + ret);
        return ret;
    }
}
