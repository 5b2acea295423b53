/*
 * Requests certificates from the CMS over CCCP and parses the reply into X.509 certificates keyed
 * by their certificate type. fetch signs and sends the request while a splash screen shows the
 * elapsed time, and it fills the returnedCerts map. getUserCerts and getCaChainCertificates then
 * read that same map, so they must only be called after fetch has run on the same instance.
 * getUserCerts picks the SIG and ENC end-user certificates, and getCaChainCertificates returns
 * every other certificate type.
 */
package com.hp.atrust.cmsUtil;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.common.Base64;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsSigner;
import com.hp.atrust.tools.MessageFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CertFetcher {
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	private static CommonData commonData = CommonData.getInstance();
	
	// used for progress info
	private long start;
	
	/**
	 * Updates the splash text with whole seconds since start, e.g. 7400 ms elapsed shows (7).
	 * fetch sets a 5 second initial delay, so the first update comes after 5 seconds and then one
	 * comes every second.
	 */
	Timer timer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			long n = (System.currentTimeMillis() - start) / 1000;
			Splash.setText(resSE.getString("msg_PreparingRequest") + "\n(" + n + ")");
		}
	});
	
	/**
	 * Maps each certificate type from the response (such as the SIG or ENC constants below) to its
	 * parsed certificate. Each fetch call replaces it with a new map, and a later hit with the
	 * same type overwrites an earlier one.
	 */
	private Map returnedCerts;
	
	public static final String SIG = "SIG";
	public static final String SIG_CA = "SIG-INTERMEDIATE";
	public static final String SIG_ROOT = "SIG-ROOT";
	public static final String ENC = "ENC";
	public static final String ENC_CA = "ENC-INTERMEDIATE";
	public static final String ENC_ROOT = "ENC-ROOT";

	public Map fetch(final JLayeredPane layeredPane, String cccpAction, Map params) throws Exception {
		System.out.println("CertFetcher got "+params);
		returnedCerts = new HashMap();
		CccpRequest req = new CccpRequest(cccpAction, commonData.raCode, commonData.raBranch);
		// Only String and byte[] values are copied into the request; values of any other type are
		// silently dropped.
		Iterator keysIt = params.keySet().iterator();
		while(keysIt.hasNext()) {
			String key = (String) keysIt.next();
			Object value = params.get(key);
			if (value instanceof String) {
				req.addUpdateValue(key, (String) value);
			} else if (value instanceof byte[]) {
				req.addUpdateValue(key, (byte[]) value);
			}
		}
		
		Splash.showPinMessage(layeredPane, Pin.getMessage("msg_SignCertRequestX"));
		// The request bytes are signed before the signature is attached; if the signer returns
		// null, the request is sent unsigned.
		byte[] sig = CrsSigner.sign(req.getRequestBytes());
		if (null != sig) {
			req.addSignature(sig);
		}
		
		try {
			Splash.show(layeredPane, resSE.getString("msg_PreparingRequest"));
			start = System.currentTimeMillis();
			// The initial delay must be set before start or restart for it to apply to this run.
			timer.setInitialDelay(5000);
			if (timer.isRunning()) {
				timer.restart();
			} else {
				timer.start();
			}
			
			CccpResponse res = commonData.cccpDisp.send(req);
	
			// A positive return value is a reported failure shown as is; a negative one also tells
			// the user to contact the system administrator.
			if (0 < res.getRetVal()) {
				throw new Exception(res.getMessage());
			} else if (0 > res.getRetVal()) {
				throw new Exception(res.getMessage() + "\n" + resSE.getString("msg_PleaseContactSystemAdm"));
			}
			int num = res.getNoOfHits();
			if(num < 1) {
				throw new Exception(resSE.getString("msg_NoCertsIssued"));
			}
			
			// Hits are numbered from 1. A value that fails to decode or parse aborts the whole
			// loop with a generic message and leaves the earlier certificates in returnedCerts.
			for(int i = 1; i <= num; i++) {
				try {
					final byte[] bytes = Base64.decode(res.getValue(Common.BIN_DATA, i));
					final CertificateFactory certFact = CertificateFactory.getInstance("X.509", "BC");
					final ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
					final X509Certificate cert = (X509Certificate) certFact.generateCertificate(bIn);
					returnedCerts.put(res.getValue(Common.CERT_TYPE, i), cert);
				} catch (Exception rte) {
					throw new Exception("Invalid certificates");
				}
			}
		} catch(Exception x) {
			Splash.hide();
			timer.stop();
			commonData.tracer.traceError(x);
			final String msg = x.getMessage();
			Runnable evRunner = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(layeredPane,
                            MessageFormat.getTextComponent(msg),
                            DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
				}
			};
			try {
				// invokeAndWait blocks this thread until the user dismisses the error dialog.
				SwingUtilities.invokeAndWait(evRunner);
			} catch(Exception e1){
				//ignore
			}
		} catch(Error r) {
			// Errors are traced and rethrown after hiding the splash, and the finally block still
			// stops the timer.
			Splash.hide();
			commonData.tracer.traceError(r);
			throw r;
		} finally {
			Splash.hide();
			timer.stop();
		}
		System.out.println("CertFetcher returns "+returnedCerts.keySet());
		return returnedCerts;
	}
	
	/**
	 * Returns SIG then ENC, in that order, in an array of exactly expected entries. With expected
	 * 1 and both present, adding ENC throws too many (2, 1). With expected 2 and only SIG, ii ends
	 * at 1 and the method throws not enough (1, 2).
	 */
	public X509Certificate[] getUserCerts(int expected) throws Exception {
		X509Certificate[] issued = new X509Certificate[expected];
		int ii = 0;
		if(returnedCerts.containsKey(SIG)) {
			issued[ii++] = (X509Certificate) returnedCerts.get(SIG);
		}
		if(returnedCerts.containsKey(ENC)) {
			if(ii >= expected) {
				throw new Exception(MessageFormat.format(resSE.getString("msg_TooManyCertsIssued_XX"), 
						new Object[] {new Integer(ii + 1), new Integer(expected)}));
			}
			issued[ii++] = (X509Certificate) returnedCerts.get(ENC);
		}
		if(0 == ii) {
			throw new Exception(resSE.getString("msg_NoCertsIssued"));
		} else if(ii < expected) {
			throw new Exception(MessageFormat.format(resSE.getString("msg_NotEnoughCertsIssued_XX"), 
					new Object[] {new Integer(ii), new Integer(expected)}));
		} else if(ii > expected) {
			throw new Exception(MessageFormat.format(resSE.getString("msg_TooManyCertsIssued_XX"), 
					new Object[] {new Integer(ii), new Integer(expected)}));
		} 
		return issued;
	}

	/**
	 * Copies the map so that removing SIG and ENC leaves returnedCerts intact. The rest, e.g.
	 * SIG-INTERMEDIATE and SIG-ROOT, come back in HashMap order, not chain order.
	 */
	public X509Certificate[] getCaChainCertificates() {
		Map caCerts = new HashMap(returnedCerts);
		caCerts.remove(SIG);
		caCerts.remove(ENC);
		X509Certificate[] caArray = new X509Certificate[caCerts.size()];
		return (X509Certificate[]) caCerts.values().toArray(caArray);
	}
}
