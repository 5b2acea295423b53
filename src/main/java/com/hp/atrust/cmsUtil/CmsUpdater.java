/*
 * Runs a series of CMS update requests on a background thread while a splash screen shows
 * progress. updateCms builds one request for each non-null action and value pair, optionally signs
 * it, sends it, merges the returned values back into the caller's maps and stores each response in
 * a shared static field. A positive return code shows a warning and suppresses the success
 * message, while a negative one ends the loop in the error path. On completion the updaters are
 * queued on the event thread, and after an exception failedUpdater is queued instead.
 */
package com.hp.atrust.cmsUtil;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsSigner;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.atrust.tools.TreeUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A utility method to update key values on the CMS.
 * Optionally, including signing.
 */
public class CmsUpdater {
	private static ResourceBundle resSE=ResourceBundle.getBundle("crs");

	/**
	 * Set from the worker thread after each send, so it holds the response to the latest request,
	 * including a warning one; reset to null whenever updateCms starts.
	 */
	private static CccpResponse lastResponse=null;

	public static CccpResponse getLastResponse()
	{ return lastResponse; }

	public static void clearLastResponse()
	{ lastResponse=null; }

	/**
	 * Update the CMS.
	 * @param layeredPane The reference needed to present dialogs.
	 * @param cccpActions The CCCP actions.
	 * @param values The values, keyed by field constants from Common.
	 *	Data updates will be stored here on return.
	 * @param updateMsgs The messages to display while updating each block. Optional.
	 * @param successMsg The message to display if successful. Optional.
	 * @param updaters The objects to update. Optional.
	 * @param failedUpdater The object to update immediately after a failed attempt to update.
	 * @param signRequest True if the request should be signed.
	 */
	public static void updateCms(
		final JLayeredPane layeredPane,
		final String[] cccpActions, final Map[] values, final String[] updateMsgs, final String successMsg,
		final Runnable[] updaters, final Runnable failedUpdater, final boolean signRequest) {

		lastResponse=null;
		// Splash text for any block whose updateMsgs entry is absent.
		final String defmsg = resSE.getString("msg_UpdatingCms");

		if( signRequest ) {
			Splash.showPinMessage(layeredPane, Pin.getMessage("msg_SignRequestX"));
		}
		else {
			Splash.show(layeredPane, defmsg);
		}

		Thread bgRunner = new Thread("CmsUpdater") {
			public void run() {
				CommonData commonData = CommonData.getInstance();
				commonData.tracer.trace(Tracer.DEBUG_MORE, "updateCms()");

				// Single-element arrays let the timer listener read the start time and message
				// that the worker changes for each block, since captured locals must be final.
				final long[] start=new long[1];
				final String[] updmsg=new String[1];

				// After a 5 second initial delay this ticks each second with whole elapsed
				// seconds; for example, 7500 ms after the send it shows "(7)".
				final Timer timer=new Timer(1000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						long n=(System.currentTimeMillis()-start[0])/1000;
						Splash.setText(updmsg[0]+"\n("+n+")");
					}
				});
				timer.setInitialDelay(5000);

				try {
					String succMsg=successMsg;
					Map retVals=null;
					for(int i=0; i<cccpActions.length; i++) {
						// Indices with a null action or null map are skipped; values needs at
						// least as many entries as cccpActions, or the index error lands in the
						// error dialog.
						if( null!=cccpActions[i] && null!=values[i] ) {
							CccpRequest req = new CccpRequest(cccpActions[i], commonData.raCode, commonData.raBranch);

							boolean isRegistration = isInitialRegistration(cccpActions[i]);
							Iterator keysIt=values[i].keySet().iterator();
							while( keysIt.hasNext() ) {
								String key=(String)keysIt.next();
								
								// homecountry is dropped only for the initial registration action,
								// compared case-insensitively; READ_ONLY keys are never sent.
								if ( (isRegistration && key.toLowerCase().equals("homecountry")) ||
											Common.READ_ONLY.contains(key) )
								    continue;
								
								Object value=values[i].get(key);
								// Values that are neither String nor byte[] are left out of the
								// request without notice.
								if( value instanceof String ) {
									req.addUpdateValue(key, (String)value);
								}
								else if( value instanceof byte[] ) {
									req.addUpdateValue(key, (byte[])value);
								}
							}
	
							if( signRequest ) {
								Splash.showPinMessage(layeredPane, Pin.getMessage("msg_SignRequestX"));
								// The signature covers the request bytes before it is attached; a
								// null signature sends the request unsigned.
								byte[] sig=CrsSigner.sign(req.getRequestBytes());
								if( null!=sig ) {
									req.addSignature(sig);
								}
							}

							updmsg[0]=(null!=updateMsgs && null!=updateMsgs[i])?updateMsgs[i]:defmsg;
								
							Splash.show(layeredPane, updmsg[0]);

							// The counter is restarted for each block, and restart also reapplies
							// the initial delay.
							start[0]=System.currentTimeMillis();
							if( timer.isRunning() ) {
								timer.restart();
							}
							else {
								timer.start();
							}

							CccpResponse res = commonData.cccpDisp.send(req);
							lastResponse=res;
							// A positive code warns and carries on with the next block; a negative
							// code throws, so later blocks are not sent.
							if( 0 < res.getRetVal() ) {
								succMsg=null;
								final String msg =  res.getMessage();
								Runnable evRunner = new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(layeredPane, MessageFormat.getTextComponent(msg), DialogText.WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
									}
								};
								SwingUtilities.invokeAndWait(evRunner);
							}
							else if ( 0 > res.getRetVal() ) { throw new Exception(res.getMessage()); }
	
							// Returned values are merged even after a warning; retVals keeps the
							// last sent block's values for the TreeUpdater below.
							retVals=res.getValues(1);
							if( null!=retVals ) {
								values[i].putAll(retVals);
							}
						} // end if (null != cccpActions)
					} // end for-loop
					
					Splash.hide();
					timer.stop();

					if( null!=succMsg ) {
						final String msg =  succMsg;
						Runnable evRunner = new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(layeredPane, MessageFormat.getTextComponent(msg), DialogText.SUCCESS_TITLE, JOptionPane.INFORMATION_MESSAGE);
							}
						};
						SwingUtilities.invokeAndWait(evRunner);
					}

					if( null!=updaters ) {
						for(int i=0; i<updaters.length; i++) {
							// A TreeUpdater receives the last block's returned values, which may
							// be null.
							if( updaters[i] instanceof TreeUpdater ) {
								((TreeUpdater)updaters[i]).setResponseValues(retVals);
							}
							if( null!=updaters[i] ) {
								SwingUtilities.invokeLater(updaters[i]);
							}
						}
					}
				}
				catch(Exception x) {
					Splash.hide();
					timer.stop();

					commonData.tracer.traceError(x);
					final String msg = x.getMessage();
					Runnable evRunner = new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(layeredPane, MessageFormat.getTextComponent(msg), DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
						}
					};
					// A failure to show the error dialog is ignored so that failedUpdater is still
					// queued.
					try {
						SwingUtilities.invokeAndWait(evRunner);
					}
					catch( Exception ignore ) {}

					if( null!=failedUpdater ) {
						SwingUtilities.invokeLater(failedUpdater);
					}
				}
				catch(Error r) {
					Splash.hide();
					timer.stop();

					commonData.tracer.traceError(r);

					throw r;
				}
			}
			
			// Action code "01" marks an initial registration.
			private boolean isInitialRegistration(final String action) {
				if (action != null && action.equals("01")) return true;
				else return false;
			}

			private boolean isInitialRegistration(final String[] actions) {
				if (actions == null) return false;
				for (int i=0; i<actions.length; i++) {
					if (actions[i] == null) continue;
					if (actions[i].equals("01")) return true;
				}
				return false;
			}
		};

		bgRunner.start();
	}
}
