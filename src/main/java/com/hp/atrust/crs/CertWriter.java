/*
 * Issues certificates for a wizard and stores them on a smart card, in a PKCS#12 file or in a raw
 * server file. issueCert sends ACOS, CardOS and ACOS ID cards to their own registration flows.
 * Each of these opens a PKCS#11 session, runs a registration object, then restores the buttons and
 * reloads the card list. For every other request it may log on to the card, then calls requestCert
 * to build and send the request, either to the CMS or through CertFetcher when commonData.ACA is
 * set, and sorts the returned certificates into signature, encryption, CA and root. The right
 * writer then stores them. The static issued array links requestCert, issueCert and setIssued;
 * setIssued updates the panel and, only after a successful write, reports serial numbers, validity
 * dates and key usages to the CMS through buildUpdate and ContractReload.
 */
package com.hp.atrust.crs;

import com.hp.atrust.cmsUtil.CertFetcher;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.common.Base64;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.activation.RegistrationAcosId;
import com.hp.atrust.crs.activation.RegistrationCardOS;
import com.hp.atrust.crs.activation.RegistrationProcess;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.CrsWizard;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.Wizard;
import com.hp.atrust.dialogs.panels.CardItem;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.AlreadyHandledException;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Pointer;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.smarttrust.cm.sdk.TokenRequestData;
import com.smarttrust.cm.sdk.TokenResponse;
import com.smarttrust.cm.sdk.TokenResponseData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Requests certificate(s) from CMS and writes / saves it / them.
 */
public class CertWriter {
	
	/** Resource bundle with the UI texts.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /** Convenience
     */
    private static CommonData commonData = CommonData.getInstance();

    /** To store the issued certificate(s)
     */
    private static X509Certificate[] issued = null;

    private static boolean loginStarted = false;
    
    /** Convenience
     */
    private static Crs crs = Crs.getInstance();

	/** The constructor.
     */
    private CertWriter() {
    }

    /** Clears the issued certificates and the login state.
     */
    public static void reset() {
        issued = null;
        loginStarted = false;
    }

    /** Certificates and key pairs obtained by a certificate request.
     */
    private static class RequestResult {
		
        /**
         * certCount is the number of user certificates returned. caCount goes up once for each
         * chain entry whose subject matches the signature issuer, and once for each entry that
         * matches that CA's issuer.
         */
        protected int certCount = 0;
        protected int caCount = 0;
        /**
         * sig holds the certificate with the nonRepudiation bit set, or the single certificate of
         * a vsc or srv request. enc holds the card certificate without that bit. ca is the issuer
         * of sig and root is the issuer of ca; both stay null for server requests.
         */
        protected X509Certificate
            sig = null, enc = null, ca = null, root = null;
        /**
         * Filled only for vsc requests, with one locally generated pair per requested certificate
         * at the same index. writeVscCert later uses the private key of index 0.
         */
        protected KeyPair[] keyPair = null;
    }

    /** Builds the certificate request, sends it and collects the issued and CA certificates.
     * @param crq
     * @param wiz
     * @param cp
     * @return Result.
     * @throws Exception
     */
    private static RequestResult requestCert(
        CrsCertReq crq, Wizard wiz, CertificatePanel cp
    ) throws Exception {

        RequestResult res = new RequestResult();
        try {
            // The busy pointer and splash are undone in the finally block on every exit, including
            // the exception path.
            Pointer.busy(wiz);
            Splash.show(wiz.getLayeredPane(), resSE.getString("msg_PreparingRequest"));
            KeyPairGenerator kpg = null;
            // Stays 1 for vsc and srv requests; only a card request for both a signature and an
            // encryption certificate raises it to 2.
            int certReqCnt = 1;
            Token tok = null;
            Certificate[] caChain = null;
            if (crq.card) {
                tok = Token.get();
                if (crq.sig && crq.enc) {
                    certReqCnt = 2;
                } else if (!crq.sig && !crq.enc) {
                    throw new CrsException(
                        "bug: card request with neither sig nor enc certificate"
                    );
                }
                // The inserted token must hold exactly as many user certificates as are requested,
                // because each request entry reuses the public key of the token certificate at the
                // same index. For example, a sig+enc request against a token with one certificate
                // fails here.
                if (tok.size() != certReqCnt) {
                    throw new CrsException(
                        "bug: number of user certs from inserted card is " +
                        tok.size() + " not "+ certReqCnt
                    );
                }
            } else if (crq.vsc) {
                // Confirms any overwrite and checks that the output file can be created before a
                // key is generated or anything is sent.
                checkFile(crq.outputMedia);
                res.keyPair = new KeyPair[certReqCnt];
                // use BC !!!
                kpg = KeyPairGenerator.getInstance(crq.keyAlg, "BC");
                kpg.initialize(crq.keyLen);
            } else if (crq.srv) {
            	// No key pair is generated here for server requests; only the output file is
            	// checked.
            	checkFile(crq.outputMedia);
    		}
            TokenRequestData[] certData = new TokenRequestData[certReqCnt];
            // The card's serial must equal the serial the request was built for, so the
            // certificates end up bound to the card actually inserted.
            if (crq.card && !crq.serialNumber.equals(tok.getSerial())) {
                throw new CrsException("bug: different serial nr");
            }
            for (int i = 0; i < certData.length; i++) {
                certData[i] = crq.createCRD();
                boolean nonRep = false;
                if (crq.card) {
                    // Bit index 1 of the X.509 KeyUsage array is nonRepudiation. For example, a
                    // token certificate with usage {true, true, ...} gives nonRep true, so its key
                    // is recorded as the signature key; one with bit 1 false is recorded as the
                    // encryption key.
                    X509Certificate x509 = tok.getCertificates()[i];
                    certData[i].setPublicKey(x509.getPublicKey());
                    boolean[] keyUsage = x509.getKeyUsage();
                    nonRep = (keyUsage.length > 1 && keyUsage[1]); 
                    commonData.tracer.trace(Tracer.INFO, "nonRep " + i + ": " + nonRep);
                    crq.updateCRD(certData[i], nonRep);
                    if (nonRep) {
                        crq.setPublicKeySig(x509.getPublicKey().getEncoded());
                    } else {
                        crq.setPublicKeyEnc(x509.getPublicKey().getEncoded());
                    }
                } else {
                    // Requests without a card are always treated as non-repudiation, which is why
                    // their single certificate is later stored in res.sig.
                    crq.updateCRD(certData[i], true);
                    if (crq.vsc) {
                        // The private half stays only in res.keyPair; only the public key goes
                        // into the request and into crq.
                        res.keyPair[i] = kpg.generateKeyPair();
                        commonData.tracer.trace(Tracer.INFO, "Generated " +
                            res.keyPair[i].getPublic().getAlgorithm() + " key pair"
                        );
                        certData[i].setPublicKey(res.keyPair[i].getPublic());
                        crq.setPublicKeySig(res.keyPair[i].getPublic().getEncoded());
                    }
                }
            }
            // The per-certificate data must be attached before either transport below reads the
            // request.
            crq.setRequestData(certData);
            Splash.hide();
            commonData.tracer.trace(Tracer.INFO, "requestCert: sending cert request");
            if (!commonData.ACA) {
				// Send request to CMS and get an X509 certificate
	            TokenResponse tokenResp = (TokenResponse)crs.send(wiz.getLayeredPane(), crq);
	            commonData.tracer.trace(Tracer.INFO, "requestCert: request sent to CM");
				TokenResponseData[] tokenRespData = tokenResp.getResponseData();
	            issued = new X509Certificate[tokenRespData.length];
	            for (int ii = 0; ii < issued.length; ii++) {
	                issued[ii] = (X509Certificate)tokenRespData[ii].getCertificate();
	            }
	            caChain = tokenResp.getCaChainCertificates();
			} else {
				// The CertFetcher path uses the request's Cccp action and data instead of
				// TokenRequestData and asks for certReqCnt user certificates.
				CertFetcher fetcher = new CertFetcher();
				fetcher.fetch(wiz.getLayeredPane(), crq.getCccpAction(), crq.getCccpRequestData());
	            commonData.tracer.trace(Tracer.INFO, "requestCert: request sent to CA");
	            issued = fetcher.getUserCerts(certReqCnt);
	            caChain = fetcher.getCaChainCertificates();
			}
            // A null issued array counts as zero certificates and fails at the next check.
            if (null == issued) {
                res.certCount = 0;
            } else {
                res.certCount = issued.length;
            }
            if (0 == res.certCount) {
                throw new CrsException("CMSDK bug: issued.length == 0");
            }
            if (crq.card && crq.sig && crq.enc & 2 != res.certCount) {
                throw new CrsException("CMSDK bug: card: issued.length != 2");
            }
            // Software and server requests ask for one certificate, so any other count is
            // rejected.
            if ((crq.vsc || crq.srv) && 1 != res.certCount) {
            	throw new CrsException("CMSDK bug: vsc or srv: issued.length != 1");
            }
            // The count must also equal the number of request entries, so each request has exactly
            // one answer.
            if (res.certCount != certData.length) {
                throw new CrsException("CMSDK bug: request.length != issued.length");
            }
            // With two certificates exactly one may carry nonRepudiation; otherwise the sorting
            // loop below would put both into the same slot and leave the other empty.
            if (res.certCount > 1 && issued[0].getKeyUsage()[1] == issued[1].getKeyUsage()[1]) {
                throw new CrsException(
                    "CMSDK bug: both certificates have the same nonrepudiation keyusage"
                );
            }
            cp.updateItem(CardItem.CCM, CardItem.OK, null);
            Principal sigIssuer    = null;
            Principal sigIssuerRoot = null;
            // Sorting rule: for card requests a certificate without the nonRepudiation bit becomes
            // enc, and everything else becomes sig and records its issuer DN for the CA search.
            // For vsc and srv the single certificate always becomes sig.
            for (int i = 0; i < issued.length; i++) {
                X509Certificate x509 = issued[i];
                commonData.tracer.trace(Tracer.INFO, "Cert " + i + '\n' + x509.toString());
                if (!crq.vsc && !crq.srv && !x509.getKeyUsage()[1]) {
                    res.enc = x509;
                    cp.updateItem(CardItem.ENC, CardItem.BUSY, x509);
                } else {
                    res.sig = x509;
                    cp.updateItem(CardItem.SIG, CardItem.BUSY, x509);
                    sigIssuer = x509.getIssuerDN();
                }
            }
            // Server requests skip the whole chain, so res.ca and res.root stay null and the CA
            // and root items are not touched here.
            if (!crq.srv) {
            // The CA is the chain entry whose subject DN equals the signature certificate's issuer
            // DN. Its own issuer DN is kept to find the root.
            for (int i = 0; i < caChain.length; i++) {
                X509Certificate cert = (X509Certificate)caChain[i];
                commonData.tracer.trace(Tracer.INFO, "CA Cert " + i + '\n' + cert.toString());
                if (cert.getSubjectDN().equals(sigIssuer)) {
                    res.ca = cert;
                    res.caCount++;
                    cp.updateItem(CardItem.CA, CardItem.BUSY, cert);
                    sigIssuerRoot = cert.getIssuerDN();
                }
            }
            // A signature request without its issuing CA in the chain is rejected. A request
            // without a signature certificate may go on with no CA.
            if (null == res.ca && crq.sig) {
                throw new CrsException("bug: issuer cert for sig cert not found");
            }
            // The root is searched only when the chain has more than one entry. If the CA is
            // self-signed, the CA entry matches its own issuer and is also taken as root.
            if (caChain.length > 1) {
                for (int i = 0; i < caChain.length; i++) {
                    X509Certificate cert = (X509Certificate)caChain[i];
                    if (cert.getSubjectDN().equals(sigIssuerRoot)) {
                        res.root = cert;
                        cp.updateItem(CardItem.ROOT, CardItem.BUSY, cert);
                        res.caCount++;
                    }
                }
            }
            // A missing root is not an error; the ROOT item is only marked as cancelled.
            if (null == res.root) {
                commonData.tracer.trace(Tracer.INFO, "Signature Root CA Cert not found.");
                cp.updateItem(CardItem.ROOT, CardItem.CANCEL, resSE.getString("msg_CertCancelled"));
            }
            }
            cp.updateItem(CardItem.CCM, CardItem.OK);
        } catch (Exception ccmX) {
            // Every failure marks the CCM item as failed before the exception is passed on to the
            // caller.
            cp.updateItem(CardItem.CCM, CardItem.ERR, ccmX);
            throw ccmX;
        } finally {
            Splash.hide();
            Pointer.normal();
        }
        return res;
    } // requestCert

    /** Requests the certificate(s) and writes them to card, PKCS#12 file or server file.
     * @param crq
     * @param zmr
     * @param proc
     * @param wiz
     * @param cp
     * @throws Exception
     */
    public static void issueCert(
        CrsCertReq crq, String zmr, String proc, CrsWizard wiz, CertificatePanel cp
    ) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "issueCert using <" + proc + ">");
        // The procedure is set before dispatching so that the card-specific registration flows
        // also see it.
        crq.setProcedure(proc);
        // These three card types run their own session, UI and card reload handling and return
        // early. They skip the shared write and setIssued steps below.
        if (crq.card && Token.get().getType() == ExtCard.ACOS) {
            issueBankCard(crq, cp, wiz);
            return;
        }
        if (crq.card && Token.get().getType() == ExtCard.CARDOS) {
            issueCardOSCard(crq, cp, wiz);
            return;
        }
        if (crq.card && Token.get().getType() == ExtCard.ACOS_ID) {
            issueAcosIdCard(crq, cp, wiz);
            return;
        }
        RequestResult res = null;
        byte[] zmrAsn1 = null;
        Session session = null;
        boolean certsWritten = false;
        // Clearing the shared array lets setIssued see null when the request fails before any
        // certificate arrives.
        issued = null;
        try {
        if (crq.card) {
            if (null != zmr) {
                // The decoded ZMR data goes into a fixed 500-byte buffer padded with 0xff. For
                // example, 320 decoded bytes fill indexes 0 to 319 and leave 320 to 499 as 0xff,
                // while 501 bytes raise the too-long message with 501 and 500.
                byte[] b = Base64.decode(zmr.toCharArray());
                zmrAsn1 = new byte[500];
                if (b.length > zmrAsn1.length) {
                    throw new Exception(
                            MessageFormat.format(
                                resSE.getString("msg_ZMRDataTooLong_XX"),
                                new Object[] {
                                    new Integer(b.length),
                                    new Integer(zmrAsn1.length)
                                }
                            )
                    );
                }
                Arrays.fill(zmrAsn1, (byte)0xff);
                System.arraycopy(b, 0, zmrAsn1, 0, b.length);
                cp.updateItem(CardItem.ZMR, CardItem.BUSY, zmrAsn1);
            } else {
                // Without ZMR data zmrAsn1 stays null, so writeCardCert treats the ZMR object as
                // not needed.
                cp.updateItem(CardItem.ZMR, CardItem.ERR, resSE.getString("msg_CertZmrCancelled"));
            }
            // Logging on before requestCert means a failed PIN login stops the process before any
            // certificate is requested.
            session = logonCard(cp, wiz);
            cp.setSlotId(session.getSlotID());
        }
        res = requestCert(crq, wiz, cp);
        if (crq.card) {
            writeCardCert(res, crq, zmrAsn1, wiz, cp, session);
        } else if (crq.vsc) {
            writeVscCert(res, crq, wiz, cp);
        } else if (crq.srv) {
        	writeSrvCert(res, crq, wiz, cp);
    	}
        // Set only when the chosen writer returned without an exception; setIssued reports to the
        // CMS only in that case.
        certsWritten = true;
        } catch (AlreadyHandledException alreadyHandled) {
        } catch (Throwable t) {
            // Failures are traced and handled here and not rethrown, so issueCert returns normally
            // unless setIssued or logout throws from the finally block.
            commonData.tracer.handleError(t);
        } finally {
            try {
                // setIssued runs on every path, with issued null or filled. The nested finally
                // makes sure the card session is logged out even if setIssued throws.
                setIssued(crq.serialNumber, issued, certsWritten, wiz, cp);
            } finally {
                if (crq.card) {
                    logoutCard(session);
                }
            }
        }
    } // issueCert

    
    /** Opens a session on the inserted card and logs in.
     * @param cp
     * @param wiz
     * @return Session.
     * @throws Exception
     */
    private static Session logonCard(CertificatePanel cp, Wizard wiz) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "logonCard");
        Token tok = Token.get();
        // WU cards are refused with the msg_AsignSupport text before a session is opened.
        boolean wuCard = ExtCard.WU == tok.getType();
        if (wuCard) {
            throw new CrsException(resSE.getString("msg_AsignSupport"));
        }
        // Writing to the card needs both user certificates (signature and encryption) present on
        // the token.
        if (2 != tok.size()) {
            throw new CrsException(
                "bug: number of user certs from inserted card is " +
                tok.size() + " not 2"
            );
        }

        Session session = (Pkcs11.getInstance()).openSession("WRI", tok.getSlot(), true);
        try {
            Splash.showPinMessage(wiz.getLayeredPane(), resSE.getString("msg_LoginEncr"));
            try {
                if (wuCard) {
                    Splash.showPinMessage(
                        wiz.getLayeredPane(),
                        MessageFormat.fixNewLine(resSE.getString("msg_SetSigPIN_WU"))
                   );
                    cp.updateItem(CardItem.PIN_SIG, CardItem.OK);
                } else {
                    session.login(null, false);
                    cp.updateItem(CardItem.PIN_ENC, CardItem.OK);
                }
            } catch (Pkcs11Exception e) {
                // An already logged-in session counts as success and is handed back still open.
                if (Pkcs11Exception.CKR_USER_ALREADY_LOGGED_IN == e.getCode()) {
                    Splash.hide();
                    return session;
                }
                if (wuCard) {
                    cp.updateItem(CardItem.PIN_SIG, CardItem.ERR, e);
                } else {
                    cp.updateItem(CardItem.PIN_ENC, CardItem.ERR, e);
                }
                // For every other PKCS#11 error the session is closed before throwing, so the
                // caller never gets a session it must clean up. A failing close is only traced.
                try {
                    session.close();
                } catch (Exception x) {
                    commonData.tracer.traceError(x);
                }
                throw new CrsException(e.getUserMessage("msg_AuthError"));
            }
        } finally {
            // Hides the PIN splash on every exit, including the early return for an already
            // logged-in session.
            Splash.hide();
        }
        return session;
    } // logonCard

    /** Logs out and closes the card session.
     * @param session
     */
    private static void logoutCard(Session session) {
        commonData.tracer.trace(Tracer.INFO, "logoutCard");
        // A null session, from a non-card request or a failed logon, is ignored. Errors are only
        // traced, so this is safe to call from a finally block.
        if (null != session) {
            try {
                session.logout();
                session.close();
            } catch (Exception e) {
                commonData.tracer.traceError(e);
            }
        }
    } // logoutCard

    /** Writes the user, CA and root certificates and the ZMR data to the card.
     * @param res
     * @param crq
     * @param zmrAsn1
     * @param wiz
     * @param cp
     * @param session
     * @throws Exception
     */
    private static void writeCardCert(
        RequestResult res, CrsCertReq crq, byte[] zmrAsn1, Wizard wiz,
        CertificatePanel cp, Session session
    ) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "writeCardCert");
        // zmrOk starts as true when the ZMR data need not go on the card or there is none; only
        // otherwise is the PERSONENBINDUNG object written.
        boolean usrOk = false, caOk = false, zmrOk = (!crq.zmrOnCard || null == zmrAsn1);
            usrOk = updateObject(
                cp, CardItem.SIG, session, res.sig.getEncoded(), Attribute.CKO_CERTIFICATE, "C.CH.SIG"
            );
            // updateObject reports failure by returning false, not by throwing, and &= clears the
            // flag while every write is still attempted. For example, if the encryption write
            // fails, usrOk is false but the CA and root objects are still written.
            usrOk &= updateObject(
                cp, CardItem.ENC, session, res.enc.getEncoded(), Attribute.CKO_CERTIFICATE, "C.CH.EKEY"
            );
            if (!zmrOk) {
                zmrOk = updateObject(
                    cp, CardItem.ZMR, session, zmrAsn1, Attribute.CKO_DATA, "PERSONENBINDUNG"
                );
            }
            // A null CA or root makes updateObject mark the item as cancelled and return true, so
            // a missing CA certificate never clears caOk.
            caOk = updateObject(
                cp, CardItem.CA, session, null == res.ca ? null : res.ca.getEncoded(), Attribute.CKO_CERTIFICATE, "C.CA.DS"
            );
            caOk &= updateObject(
                cp, CardItem.ROOT, session, null == res.root ? null : res.root.getEncoded(), Attribute.CKO_CERTIFICATE, "C.RCA.DS"
            );
        // caOk is only traced; it does not affect whether the card counts as valid.
        commonData.tracer.trace(Tracer.INFO, ", certs: " + usrOk + ", CA: " + caOk + ", PB: " + zmrOk);
        // The card is valid when both user certificates were written and the ZMR object was
        // written or is not required. For example, usrOk true, zmrOk false and zmrRequired false
        // still passes.
        if (!(usrOk && (zmrOk || !crq.zmrRequired))) {
            throw new CrsException(resSE.getString("msg_CardNotValid"));
        }
    } // writeCardCert

    /**
     * Replaces the current object value by <code>value</code>.
     * @param cp For UI status message.
     * @param item The UI item to update.
     * @param s The card session.
     * @param objValue The object's new value.
     * @param objClass Cert, Key, Data.
     * @param objLabel The object's label. Also used to find it.
     * @return <code>true</code> if all is well, otherwise <code>false</code>.
     */    
    public static boolean updateObject
        (CertificatePanel cp, int item, Session s, byte[] objValue, int objClass, String objLabel)
    {
        if (null == objValue) {
            // nothing to write: mark the item as skipped
            cp.updateItem(item, CardItem.CANCEL);
            // Returning true means an absent optional value never counts as a write failure.
            return true;
        }
        try {
            ObjectHandle[] oh = null;
            // The object is found by its class and label. Exactly one match is required, and zero
            // or several matches give the not-found message.
            Attribute[] attr = new Attribute[2];
            attr[0] = new Attribute(Attribute.CKA_CLASS, objClass);
            attr[1] = new Attribute(Attribute.CKA_LABEL, objLabel);
            oh = s.findObjects(attr);
            if (null == oh || 1 != oh.length) {
                throw new CrsException(MessageFormat.format(resSE.getString("msg_ObjNotFound"), new Object[] {Attribute.classToString(objClass), objLabel}));
            }
            // Only CKA_VALUE is replaced, so the existing object keeps its other attributes. Any
            // class other than data or certificate is rejected.
            if (Attribute.CKO_DATA == objClass || Attribute.CKO_CERTIFICATE == objClass) {
                attr = new Attribute[1];
                attr[0] = new Attribute(Attribute.CKA_VALUE, objValue);
            } else {
                throw new CrsException("Invalid Object Class:"+Attribute.classToString(objClass));
            }
            commonData.tracer.trace(Tracer.INFO, "writing " + Attribute.classToString(objClass) + " " + objLabel + " to card ...");
            for (int i = 0; i < attr.length; i++) {
                commonData.tracer.trace(Tracer.INFO, "Attribute " + i + ": " + attr[i]);
            }
            s.setAttributeValue(oh[0], attr);
            commonData.tracer.trace(Tracer.INFO, "writing to card was successful.");
            cp.updateItem(item, CardItem.OK);
            return true;
        } catch (Throwable t) {
            commonData.tracer.traceError(t);
            cp.updateItem(item, CardItem.ERR, t.getMessage());
            return false;
        }
    }

    /** Stores the generated key and the certificate chain in a PKCS#12 file.
     * @param res
     * @param crq
     * @param wiz
     * @param cp
     * @throws Exception
     */
    private static void writeVscCert(RequestResult res, CrsCertReq crq, Wizard wiz, CertificatePanel cp) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "writeVscCert");
        try {
            // The chain holds the signature certificate plus whichever of CA and root exist. For
            // example, a CA without a root gives length 2: [sig, ca].
            int len = 1 + (null == res.ca ? 0 : 1) + (null == res.root ? 0 : 1);
            Certificate[] chain = new Certificate[len];
            len = 0;
            // Each certificate is re-parsed through toBC before it goes into the PKCS12 store,
            // which is also created with the "BC" provider.
            chain[len++] = toBC(res.sig);
            if (null != res.ca) {
                chain[len++] = toBC(res.ca);
            }
            if (null != res.root) {
                chain[len++] = toBC(res.root);
            }
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            // Loading with null input initialises an empty keystore.
            store.load(null, null);
            String alias = getPkcs12Alias(crq.commonName);
            // The key entry takes the private key generated in requestCert, with a null entry
            // password; only the store as a whole is protected below.
            store.setKeyEntry(alias, res.keyPair[0].getPrivate(), null, chain);
            FileOutputStream fOut = new FileOutputStream(crq.outputMedia);
            try {
                // The store password is fetched only now, so its dialogs appear after the
                // certificate was issued. The panel items are marked OK only after a successful
                // store.
                store.store(fOut, getPkcs12Pwd());
                cp.updateItem(CardItem.VSC, CardItem.OK, null);
                cp.updateItem(CardItem.CA, null != res.ca ? CardItem.OK : CardItem.CANCEL);
                cp.updateItem(CardItem.ROOT, null != res.root ? CardItem.OK : CardItem.CANCEL);
            } finally {
                fOut.close();
            }
        } catch (Exception xx) {
            // On failure the CA and root items are marked failed only if they were present,
            // otherwise cancelled, and the exception is rethrown to issueCert.
            cp.updateItem(CardItem.VSC, CardItem.ERR, xx);
            cp.updateItem(CardItem.CA, null != res.ca ? CardItem.ERR : CardItem.CANCEL, null != res.ca ? xx : null);
            cp.updateItem(CardItem.ROOT, null != res.root ? CardItem.ERR : CardItem.CANCEL, null != res.root ? xx : null);
            throw xx;
        }
    } // writeVscCert

    /** Writes the encoded server certificate to the output file.
     * @param res
     * @param crq
     * @param wiz
     * @param cp
     * @throws Exception
     */
    private static void writeSrvCert(RequestResult res, CrsCertReq crq, Wizard wiz, CertificatePanel cp) throws Exception {
    	
    	commonData.tracer.trace(Tracer.INFO, "writeSrvCert");
        try {
            FileOutputStream fOut = new FileOutputStream(crq.outputMedia);
            try {
                // Only the DER encoding of the signature certificate is written; a server request
                // has no private key or chain to store.
                fOut.write(res.sig.getEncoded());
                cp.updateItem(CardItem.SRV, CardItem.OK);
            } finally {
                fOut.close();
            }
        } catch (Exception xx) {
            cp.updateItem(CardItem.SRV, CardItem.ERR, xx);
            throw xx;
        }
    } // writeSrvCert

    /** Registers a bank card.
     * @param crq
     * @param cp
     * @param wiz
     * @throws Exception
     */
    private static void issueBankCard(CrsCertReq crq, CertificatePanel cp, CrsWizard wiz) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "issueBankCard");
        Session session = null;
        // This local array shadows the static issued field; the flow never sets the static
        // certificates. If its element is true when an error arrives, the wizard buttons are
        // updated before being enabled again.
        boolean[] issued = new boolean[] { false };
        try {
            // The session opened here is closed in the finally block, and the card list is
            // reloaded for the card's CIN and CSN even after a failure. Errors in that cleanup are
            // silently ignored.
            session = (Pkcs11.getInstance()).openSession("REG", Token.get().getSlot(), true);
            cp.setSlotId(session.getSlotID());
            Registration reg = new Registration(session, crq.cin, crq.csn);
            reg.register(cp, crq, wiz, issued);
            // On success the remaining busy items are cleared and the wizard buttons are switched
            // to the finished state.
            cp.cancelBusyItems(false);
            wiz.removeButtons();
            cp.updateButtons(true);
        } catch (Throwable t) {
            cp.cancelBusyItems(true);
            if (issued[0]) {
                wiz.updateButtons(null, null, null);
            }
            wiz.enableButtons(true);
            commonData.tracer.handleError(t);
        } finally {
            try {
                if (null != session) {
                    session.close();
                }
                commonData.explorer.getTreePanel().reloadCards(crq.cin, crq.csn);
            } catch (Throwable t) {
            }
        }
    } // issueBankCard

    /** Registers a CardOS card.
     * @param crq
     * @param cp
     * @param wiz
     * @throws Exception
     */
    private static void issueCardOSCard(CrsCertReq crq, CertificatePanel cp, CrsWizard wiz) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "issueCardOSCard");
        Session session = null;
        boolean[] issued = new boolean[] { false };
        try {
            // stop the slot polling
            (Pkcs11.getInstance()).removeAllSlotListeners();
            (Pkcs11.getInstance()).closeAllSessions(Token.get().getSlot());
            session = (Pkcs11.getInstance()).openSession("XXX", Token.get().getSlot(), false);
            session.getSessionInfo();
            cp.setSlotId(session.getSlotID());
            // The registration also receives the RA code and branch from the shared CommonData.
            RegistrationCardOS reg = new RegistrationCardOS(session, crq.cin, crq.csn, commonData.raCode, commonData.raBranch);
            reg.register(cp, crq, wiz, issued);
            cp.cancelBusyItems(false);
            wiz.removeButtons();
            cp.updateButtons(true);
        } catch (Throwable t) {
            cp.cancelBusyItems(true);
            if (issued[0]) {
                wiz.updateButtons(null, null, null);
            }
            wiz.enableButtons(true);
            commonData.tracer.handleError(t);
        } finally {
            try {
                if (null != session) {
                    session.close();
                }
                // enable slot polling
                Pkcs11.getInstance().addSlotListener(
                    -1, Crs.getInstance(), commonData.getInt("reader.polling", 1000)
                );
                // Unlike the bank-card flow, a failure in this cleanup is traced at ERROR level.
                commonData.explorer.getTreePanel().reloadCards(crq.cin, crq.csn);
                } catch (Throwable t) { commonData.tracer.trace(Tracer.ERROR, "Throwable in finally: " + t.getMessage()); }
        }
    } // issueCardOSCard
    
    /** Registers an ACOS ID card.
     * @param crq
     * @param cp
     * @param wiz
     * @throws Exception
     */
    private static void issueAcosIdCard(CrsCertReq crq, CertificatePanel cp, CrsWizard wiz) throws Exception {
        commonData.tracer.trace(Tracer.INFO, "issueAcosIdSCard");
        Session session = null;
        boolean[] issued = new boolean[] { false };
        try {
            // stop the slot polling
            (Pkcs11.getInstance()).removeAllSlotListeners();
            (Pkcs11.getInstance()).closeAllSessions(Token.get().getSlot());
            // This flow repeats the CardOS sequence, including suspending polling, but with an
            // ACOS ID registration object.
            session = (Pkcs11.getInstance()).openSession("XXX", Token.get().getSlot(), false);
            session.getSessionInfo();
            cp.setSlotId(session.getSlotID());
            RegistrationProcess reg = new RegistrationAcosId(session, crq.cin, crq.csn, commonData.raCode, commonData.raBranch);
            reg.register(cp, crq, wiz, issued);
            cp.cancelBusyItems(false);
            wiz.removeButtons();
            cp.updateButtons(true);
            commonData.tracer.trace(Tracer.INFO, "issueAcosIdSCard finished");
        } catch (Throwable t) {
            cp.cancelBusyItems(true);
            if (issued[0]) {
                wiz.updateButtons(null, null, null);
            }
            wiz.enableButtons(true);
            commonData.tracer.handleError(t);
        } finally {
            try {
                if (null != session) {
                    session.close();
                }
                // enable slot polling
                Pkcs11.getInstance().addSlotListener(
                    -1, Crs.getInstance(), commonData.getInt("reader.polling", 1000)
                );
                // The card list is reloaded after polling has been switched back on, on both the
                // success and failure paths.
                commonData.explorer.getTreePanel().reloadCards(crq.cin, crq.csn);
                } catch (Throwable t) { commonData.tracer.trace(Tracer.ERROR, "Throwable in finally: " + t.getMessage()); }
        }
    } // issueAcosIdCard

    /** Asks before overwriting an existing file and checks that the file can be created.
     * @param fn
     * @throws Exception
     */
    private static void checkFile(final String fn) throws Exception {
        File f = new File(fn);
        if (f.exists()) {
            // The one-element array carries the dialog result out of the Runnable. invokeAndWait
            // blocks until the user answers on the event thread.
            final int[] ret = new int[1];
            Runnable r = new Runnable() {
                public void run() {
                    ret[0] = JOptionPane.showConfirmDialog(
                        Tracer.getTopWindow(),
                        MessageFormat.getTextComponent(resSE.getString("msg_FileExistsOverwriteX"), new Object[] { fn } ),
                        DialogText.WARNING_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE
                    );
                }
            };
            SwingUtilities.invokeAndWait(r);
            if (JOptionPane.OK_OPTION != ret[0]) {
                throw new CrsException(resSE.getString("msg_OverwriteCancelled"));
            }
        }
        // This create-then-delete pair checks that the path is writable. A file whose overwrite
        // was confirmed is removed here, so it is absent until the writer creates it again. If the
        // file still exists afterwards, an IOException is thrown.
        f.createNewFile();
        f.delete();
        if (f.exists()) {
            throw new IOException("Cannot delete "+fn);
        }
    }

    /** Returns the configured PKCS#12 alias, or the given default.
     * @param defaultAlias
     * @return Pkcs 12 alias.
     */
    private static String getPkcs12Alias(String defaultAlias) {
        // A configured alias overrides the request's common name for every PKCS#12 file.
        if (null != commonData.pkcs12Alias) {
            return commonData.pkcs12Alias;
        }
        return defaultAlias;
    }

    /** Returns the configured PKCS#12 password, generates a numeric one of the
     * configured length, or asks the user for one.
     * @return Pkcs 12 password.
     */
    private static char[] getPkcs12Pwd() {
        // With no configured value, a six-digit numeric password is generated.
        int len = 6;
        if (null != commonData.pkcs12Pwd) {
            boolean parsed = false;
            try {
                len = Integer.parseInt(commonData.pkcs12Pwd);
                parsed = true;
            } catch (Exception x) {
            }
            // A configured value that parses as an integer up to 9 is a length for a generated
            // password. Anything else is used literally. For example, "8" gives eight random
            // digits, while "12345" or "abc" is itself the password.
            if (!parsed || len > 9) {
                return commonData.pkcs12Pwd.toCharArray();
            }
        }

        // Only a configured length of zero or less reaches the prompt loop below.
        if (0 < len) {
            final char[] ret = new char[len];
            Random rnd = new SecureRandom();
            for (int i = 0; i < len; i++) {
                // Each character is one decimal digit drawn from SecureRandom.
                ret[i] = (Integer.toString(rnd.nextInt(10))).charAt(0);
            }
            Runnable r2 = new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(
                        Tracer.getTopWindow(),
                        MessageFormat.getTextComponent(resSE.getString("msg_PKCS12PwdX"), new Object[] { new String(ret) } ),
                        resSE.getString("title_Information"), JOptionPane.INFORMATION_MESSAGE
                    );
                }
            };
            try {
            // The generated password is shown to the user. If that dialog fails it is only traced,
            // and the password is still returned.
            SwingUtilities.invokeAndWait(r2);
            } catch (Throwable t) { commonData.tracer.traceError(t); }
            return ret;
        }

        // The loop ends only when OK is pressed with two matching entries. Cancelling or closing
        // the dialog shows a new dialog without a message.
        while (true) {
            JPasswordField pwd = new JPasswordField();
            JPasswordField confirm = new JPasswordField();
            final Object[] msg = new Object[] {
                resSE.getString("label_PKCS12Pwd"), pwd,
                resSE.getString("label_PKCS12PwdConfirm"), confirm
            };
            final int[] re = new int[1];
            Runnable r = new Runnable() {
                public void run() {
                    re[0] = JOptionPane.showConfirmDialog(
                        Tracer.getTopWindow(), msg,
                        resSE.getString("title_EnterPKCS12Pwd"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        new ImageIcon()
                    );
                }
            };
            try {
            SwingUtilities.invokeAndWait(r);
            } catch (Throwable t) { commonData.tracer.traceError(t); }
            if (JOptionPane.OK_OPTION == re[0]) {
                char[] p = pwd.getPassword();
                char[] c = confirm.getPassword();
                // A null array from either field starts a new round.
                if (null == p || null == c) {
                    continue;
                }
                // Lengths are compared first, then contents. Two empty fields count as a match and
                // return an empty password.
                boolean ok = p.length == c.length;
                if (ok) {
                    ok = (new String(p)).equals(new String(c));
                }
                if (ok) {
                    return p;
                }
            } else {
                continue;
            }
            Runnable r2 = new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(
                        Tracer.getTopWindow(),
                        MessageFormat.getTextComponent(resSE.getString("msg_PKCS12PwdNotMatch")),
                        DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE
                    );
                }
            };
            try {
            SwingUtilities.invokeAndWait(r2);
            } catch (Throwable t) { commonData.tracer.traceError(t); }
        } // while
    } // getPkcs12Pwd

    /** Updates the UI and, if certificates were written, reports them to the CMS.
     * @param serialNumber
     * @param issued
     * @param certsWritten
     * @param wiz
     * @param cp
     * @throws Exception
     */
    private static void setIssued(
        String serialNumber, X509Certificate[] issued, boolean certsWritten,
        Wizard wiz, CertificatePanel cp
    ) throws Exception {
        commonData.tracer.trace(
            Tracer.INFO,
            "setIssued(" + serialNumber + "," +
                new Boolean(null != issued) + "," + new Boolean(certsWritten) + ",...)"
        );
        try {
            // UI updates come first, and any error in them is only traced. With issued
            // certificates the wizard switches to its finished buttons; without them the buttons
            // are re-enabled for another try.
            cp.cancelBusyItems(false);
            if (null != issued) {
                wiz.removeButtons();
                cp.updateButtons(true);
            } else {
                wiz.enableButtons(true);
            }
        } catch (Exception ee) {
            commonData.tracer.traceError(ee);
        }
        if (certsWritten) {
            try {
                // Only written certificates are reported, with the CARD_ISSUED action. A reload
                // reporting success goes in the runnable array and one reporting failure as the
                // next argument.
                Map params = buildUpdate(serialNumber, issued);
                CmsUpdater.updateCms(
                    wiz.getLayeredPane(),
                    new String[]{CccpAction.CARD_ISSUED},
                    new Map[]{params},
                    new String[]{resSE.getString("msg_UpdatingCms")},
                    null,
                    new Runnable[]{new ContractReload(false, serialNumber, cp)},
                    new ContractReload(true, serialNumber, cp),
                    false
                );
            } catch (Throwable t) {
                commonData.tracer.handleError(t);
            }
        } else {
            // Without a write the CMS item is cancelled. If certificates were issued anyway, the
            // card list is still reloaded, with a null panel, so no CMS status is shown.
            cp.updateItem(CardItem.CMS, CardItem.CANCEL);
            if (null != issued) {
                new ContractReload(false, serialNumber, null).run();
            }
        }
    } // setIssued

    /** Builds the CMS update parameters for the issued certificates.
     * @param serialNumber
     * @param issued
     * @return Map.
     */
    public static Map buildUpdate(String serialNumber, X509Certificate[] issued) {
        Map keyValues = new HashMap(12);
        // The serial must have at least 12 characters: the first 12 are the CIN and the rest the
        // CSN. For example, a 16-character serial gives a 12-character CIN and a 4-character CSN.
        keyValues.put(Card.CIN, serialNumber.substring(0, 12));
        keyValues.put(Card.CSN, serialNumber.substring(12));
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        // Every key gets the certificate index as a suffix, so two certificates give entries
        // ending in 0 and 1. Because the loop runs backwards, the lowest index wins when several
        // certificates share a usage in lastNewSigCert or lastNewEncCert.
        for (int i = issued.length - 1; i >= 0; i--) {
            keyValues.put(Common.CERT_SERIAL_NUMBER + i, issued[i].getSerialNumber().toString());
            // Dates are written as four-digit year, two-digit month and two-digit day, with no
            // separators.
            keyValues.put(Common.VALID_FROM         + i, dateFormatter.format(issued[i].getNotBefore()));
            keyValues.put(Common.VALID_TO           + i, dateFormatter.format(issued[i].getNotAfter()));
            keyValues.put(Common.KEY_USAGE          + i, getKeyUsage(issued[i]));
            if (getKeyUsageNonRep(issued[i])) {
                commonData.lastNewSigCert = issued[i].getSerialNumber().toString();
            } else {
                commonData.lastNewEncCert = issued[i].getSerialNumber().toString();
            }
        }
        // The RO certificate serial and sign time are added only when image upload is enabled and
        // both values are present.
        if (0 != commonData.imageUpload && null != commonData.roCertSerialNr && null != commonData.signTime) {
            keyValues.put(Common.RO_CERT_SER_NR, commonData.roCertSerialNr);
            keyValues.put(Common.TIME, commonData.signTime);
        }
        return keyValues;
    }

    /** Reports the result of the CMS update and reloads the cards.  */
    private static class ContractReload implements Runnable {

        /** Whether the CMS update failed.  */
        boolean failed = false;

        /** The card's serial number.  */
        String serialNumber = null;

        /** UI gui for status messages.  */
        CertificatePanel cp = null;

        /** Constructor.
         * @param f Whether the CMS update failed.
         * @param ser The card's serial number.
         * @param cp The GUI (for status messages).
         */
        ContractReload(boolean f, String ser, CertificatePanel cp) {
            failed = f;
            serialNumber = ser;
            this.cp = cp;
        }

        public void run() {
            // Both variants end by reloading the card identified by the serial number, split at
            // character 12 like buildUpdate.
            commonData.tracer.trace(Tracer.INFO, "ContractReload(" + new Boolean(failed) + ",...)");
            if (failed) {
                try {
                    String errMsg = "CMS update failed";
                    try {
                        // The last CMS response message replaces the fixed text when available;
                        // any error while reading it keeps the fallback.
                        errMsg = CmsUpdater.getLastResponse().getMessage();
                    } catch (Throwable t) {}
                    JOptionPane.showMessageDialog(
                        Tracer.getTopWindow(),
                        MessageFormat.getTextComponent(errMsg), DialogText.ERROR_TITLE,
                        JOptionPane.ERROR_MESSAGE
                    );
                    // The panel is optional: setIssued passes null when it only wants the reload.
                    if (null != cp) {
                        cp.updateItem(CardItem.CMS, CardItem.ERR, errMsg);
                    }
                } catch (Throwable t) {
                    commonData.tracer.traceError(t);
                }
            } else {
                if (null != cp) {
                    cp.updateItem(CardItem.CMS, CardItem.OK, null);
                }
            }
            try {
                commonData.explorer.getTreePanel().reloadCards(serialNumber.substring(0, 12), serialNumber.substring(12));
            } catch (Throwable t) {
                commonData.tracer.handleError(t);
            }
        }
    } // class ContractReload

    /** Re-creates the certificate with the BC provider.
     * @param c
     * @return X509 Cert.
     * @throws Exception
     */
    private static X509Certificate toBC(X509Certificate c) throws Exception {
        // use BC !
        CertificateFactory certFact =
            CertificateFactory.getInstance("X.509", "BC");
        // Certificates are converted by encoding and parsing again, so the result is a new object
        // from the "BC" factory with the same contents.
        ByteArrayInputStream bIn =
            new ByteArrayInputStream(c.getEncoded());
        return (X509Certificate)certFact.generateCertificate(bIn);
    }

    /**
     * A certificate without a KeyUsage extension, where getKeyUsage returns null, counts as not
     * non-repudiation.
     */
    public static boolean getKeyUsageNonRep(X509Certificate x509) {
        boolean[] ku = x509.getKeyUsage();
        return (null != ku && ku.length > 1 && ku[1]);
    }
    /**
     * Any certificate without the nonRepudiation bit is reported as "dataEncipherment", whatever
     * other usage bits it carries.
     */
    public static String getKeyUsage(X509Certificate x509) {
        if (getKeyUsageNonRep(x509)) {
            return "nonRepudiation";
        }
        return "dataEncipherment";
    }
} // class CertWriter
