/*
 * Runs a smart-card registration desktop application and manages its connection to a certificate
 * management back end. `main` registers a shutdown hook that finalizes PKCS#11, then `run` shows a
 * splash window, sets up Swing and the security providers, loads the configuration through
 * `init(true, ...)`, builds the `SignatoryExplorer` window and connects through `init(false, true,
 * true)`. Connecting picks a target and an RO card slot, logs on through an SSL certificate
 * provider, creates a CCCP dispatcher, loads caches and starts a PKCS#11 slot listener. Slot
 * events then drive `cardInserted` and `cardRemoved`, which dispatch by card type, and removing
 * the RO card disconnects everything. All session state lives in static fields that these methods
 * share and that `disconnect` resets; `send` and `signImage` use the logged-on RO card to sign
 * back-end requests and images.
 */
package com.hp.atrust.crs;

import com.hp.atrust.cache.CmsParam;
import com.hp.atrust.cache.IdType;
import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cccp.HttpCccpDispatcher;
import com.hp.atrust.cccp.KeyStore;
import com.hp.atrust.cccp.TestCccpDispatcher;
import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.common.StringFormat;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.Billing;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Countries;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.Gui;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.crs.smartcard.AcosIdSmartCard;
import com.hp.atrust.crs.smartcard.CardOsSmartCard;
import com.hp.atrust.crs.smartcard.ISmartCard;
import com.hp.atrust.dialogs.CrsDialog;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.panels.ComboItem;
import com.hp.atrust.dialogs.panels.SearchSigPanel;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.ConnectDialog;
import com.hp.atrust.explorer.SignatoryExplorer;
import com.hp.atrust.explorer.Target;
import com.hp.atrust.server.CrsServer;
import com.hp.atrust.tools.AlreadyHandledException;
import com.hp.atrust.tools.CcmRequestException;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.CrsPkcs11Exception;
import com.hp.atrust.tools.ExplicitSigningTimeAttribute;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.NetUtil;
import com.hp.atrust.tools.Pointer;
import com.hp.atrust.tools.Requestor;
import com.hp.atrust.tools.SignedImage;
import com.hp.atrust.tools.Tracer;
import com.hp.atrust.tools.Version;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.hp.pkcs11.SlotInfo;
import com.hp.pkcs11.SlotListener;
import com.hp.pkcs11.TokenInfo;
import com.id2tech.security.pkcs7.ContentTypeAttribute;
import com.id2tech.security.pkcs7.MessageDigestAttribute;
import com.id2tech.security.pkcs7.SignedData;
import com.id2tech.security.pkcs7.SignedMessage;
import com.id2tech.security.provider.ID2;
import com.id2tech.security.x509.Attribute;
import com.id2tech.util.app.BetterWindowsLookAndFeel;
import com.smarttrust.cm.sdk.AbstractSSLSelector;
import com.smarttrust.cm.sdk.Connector;
import com.smarttrust.cm.sdk.Environment;
import com.smarttrust.cm.sdk.ReinstateRequest;
import com.smarttrust.cm.sdk.Request;
import com.smarttrust.cm.sdk.RequestSigner;
import com.smarttrust.cm.sdk.Response;
import com.smarttrust.cm.sdk.RevocationRequest;
import com.smarttrust.cm.sdk.SimpleSSLSelector;
import com.smarttrust.cm.sdk.SimpleSignatureSelector;
import com.smarttrust.cm.sdk.TokenRequest;
import com.smarttrust.cm.sdk.Toolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager;
import org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor;

public class Crs implements SlotListener
{
	/**
	 * Eagerly created singleton; the private constructor below leaves `getInstance` as the only
	 * way to reach it.
	 */
	private static Crs           theCrs      = new Crs();
	/**
	 * Main window, created in `run`; most methods below dereference it without a null check, so
	 * they require `run` to have reached that point.
	 */
	private static SignatoryExplorer      mySe        = null;
	private static Pkcs11        pkcs11      = Pkcs11.getInstance();
	private static CommonData    commonData  = CommonData.getInstance();
	private static Connector     myConnector = null;
	private static String        myHost      = null;
	private static Target        myTarget    = null;
	private static Toolkit       myToolkit   = null;
	/**
	 * Credentials from the SSL provider after logon (or built directly in test modes); their
	 * `slot` values mark the RO card slot for slot events, and both are null after `disconnect`.
	 */
	private static RO            mySSL       = null;
	private static RO            myRO        = null;
	private static SSLCertificateProvider  sslProvider = null;
	private static ResourceBundle resSE  = ResourceBundle.getBundle ("crs");
	private static Tracer        tracer     = commonData.tracer;
	/**
	 * `lastRoSlot` keeps the slot passed to the last `connect`; `connectRoSlot` holds it only
	 * while `connect` runs and is reset to -1 in its finally block, which `getRoSlot` relies on.
	 */
	private static int           lastRoSlot = -1;
	private static int           connectRoSlot = -1;
	/**
	 * Serial number of the card in the RO slot, learned on the first slot event for that slot; a
	 * later event showing a different serial there is treated as a removal.
	 */
	private static String        roCardNumber  = null;
	/**
	 * Slot and serial of the non-RO card currently being handled; `slotEventOccured` uses them to
	 * ignore repeated insert events and to detect a card swap.
	 */
	private static int           lastInsertedSlot  = -1;
	private static String        insertedCardNumber = null;
	private static int           insertedCardType = ExtCard.UNKNOWN;
	private static String        insertedExtCardNr = null;
	/**
	 * Token built from the card being handled; published through `Token.set` only when
	 * `cardInserted` completes without throwing.
	 */
	private static Token         token = null;
	
	private Crs()
	{	
	}
	
	public static Crs getInstance()
	{
		return theCrs;
	}

	/**
	 * Starts the application on the calling thread; the shutdown hook finalizes the PKCS#11
	 * library on any JVM exit and ignores errors because the process is already ending.
	 */
	public static void main(String[] args)
	{
		Runtime.getRuntime().addShutdownHook (new Thread("ShutdownThread"){
			public void run()
			{
				try
				{
					pkcs11.cFinalize();
					tracer.trace(Tracer.INFO,"CRS Shutdown");
				}
				catch (Exception e)
				{
				}
			}
		});
		getInstance().run(); 
	}
	
	/**
	 * Startup sequence: the splash window stays visible until the explorer window is shown, and a
	 * connect failure is held back and reported only after the window is up. If the explorer never
	 * becomes visible, the finally block shows a shutdown message and exits the JVM.
	 */
	private void run()
	{
		JWindow w = getSplashScreen();
		w.setVisible(true);
		Pointer.busy(w);
		
		try
		{
			UIDefaults ui = UIManager.getDefaults();
			// This default is set before the look and feel is installed. The system look and feel
			// is then replaced at once by `BetterWindowsLookAndFeel`.
			ui.put("Application.useSystemFontSettings",Boolean.FALSE);
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			UIManager.setLookAndFeel(new BetterWindowsLookAndFeel());
			// The label background is read after the final look and feel is installed, so the grey
			// that is copied into menus and inactive text fields comes from that look and feel.
			Color grey = UIManager.getColor("Label.background");
			ui.put("Menu.background",grey);
			ui.put("MenuBar.background",grey);
			ui.put("MenuItem.background",grey);
			ui.put("PopupMenu.background",grey);
			ui.put("TextField.inactiveBackground", grey);
				
            // `Security.addProvider` appends at the end of the provider list, so these two
            // providers rank after those already registered when an algorithm is requested without
            // a provider name.
            Security.addProvider(new ID2());
			Security.addProvider(new BouncyCastleProvider());
			Provider[] pa = Security.getProviders();
			for(int i=0;i<pa.length;i++) System.out.println(i+1+": "+pa[i].getName()+" ["+pa[i]+"]");
			
			// Loads the configuration only (no connect). It must come before the explorer is built
			// and before the `connect` flag is read below.
			init(true, false, false);
			mySe = new SignatoryExplorer();
			mySe.setIconImage(new ImageIcon(getClass().getResource("/images/main.gif")).getImage());
			mySe.showHidden();
			Exception ex = null;
			// Connection errors are caught here rather than by the outer handler, so the explorer
			// window is still shown in a disconnected state before the error is reported.
			try
			{
				// The configuration key `connect` (default true) decides whether to connect at
				// start-up or to begin disconnected.
				if (commonData.getBool("connect",true)) 
				{
					init(false, true, true);
				}
				else disconnect();
			}
			catch (Exception x)
			{
				ex = x;
				tracer.traceError(x);
				disconnect();
			}
			
			mySe.show();
			w.setVisible(false);
			Pointer.normal();
			w = null;
			// The saved connect error is reported only after the splash is hidden and the cursor
			// restored, so its dialog is not covered by the splash.
			if (null != ex)
			{
				tracer.handleError(ex);
			}
		} 
		catch (Exception exe)
		{ 
			// Failures before or while building the explorer end here; whatever exists is shown or
			// hidden before the error is handled.
			if (null != mySe) mySe.show(); 
			if (null != w) w.setVisible(false);
			tracer.handleError (exe);
		}
		finally
		{
			Pointer.normal();
			// `swingdebug` selects debug helpers: 1 installs the repaint thread checker only, 2
			// the hang monitor only, 3 both, and any value above 3 the hang monitor only; 0
			// installs neither.
			int swingdebug = commonData.getInt("swingdebug",0);
			if (swingdebug==1 || swingdebug==3)
			{
				RepaintManager.setCurrentManager
	               (new CheckThreadViolationRepaintManager());
				System.out.println("CheckThreadViolationRepaintManager installed");
			}
			if (swingdebug>=2)
			{
				EventDispatchThreadHangMonitor.initMonitoring();
				System.out.println("EventDispatchThreadHangMonitor installed");
			}
	
			// When the explorer was never shown, the user gets a blocking error message on the
			// event thread and the JVM exits; the exit also happens if showing the message fails.
			if (null == mySe || !mySe.isShowing())
			{
				try
				{
					Runnable r = new Runnable(){
						public void run()
						{
							JOptionPane.showMessageDialog(null, resSE.getString("msg_Shutdown"),
										  DialogText.ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
						}
					};
					SwingUtilities.invokeAndWait(r);
					System.exit(0);
				}
				catch (Exception e)
				{
					System.exit(0);
				}
			}
		}
	}
	
	/**
	 * `config` reloads the configuration file, `connect` runs the whole connect sequence, and
	 * `firstTime` is passed on to `ConnectDialog`. Any failure during connect ends in `disconnect`
	 * and is rethrown. The finally block always hides the splash, restores the cursor and calls
	 * `NetUtil.copyHttpsToHttp`, even when neither flag is set.
	 */
	public void init (boolean config, boolean connect, boolean firstTime) throws Exception
	{
		try
		{
			if (config) loadConfigFile ();
			if (connect)
			{
				try
				{
					// `test.offline` replaces the back end with a test dispatcher. `test.noccm`
					// skips the CCM logon. In both modes the RO credentials come straight from the
					// certificate chosen in the dialog.
					boolean testOffline = commonData.getBool("test.offline",false);
					boolean noCcm = commonData.getBool("test.noccm",false);
					TokenInfo[] ti = checkCardReaders();
					// Outside offline testing, at least one hardware reader must hold a card;
					// `checkCardReaders` itself already throws when no reader exists.
					if ((null==ti || 0==ti.length) && !testOffline) throw new CrsException(resSE.getString("msg_NoROCard"));
					int roSlot = -1;
				        // The dialog is shown when a choice exists: more than one target,
				        // proxy-user prompting set above 0, or more than one card found. For
				        // example, with one target, no prompting and one card, the else branch
				        // takes `targets[0]` and that card's slot without asking.
				        if (commonData.targets.length > 1  // more than one target
            || commonData.getInt("proxyuser.prompt",0) > 0 // or Proxy User save and prompt
								|| (null != ti && ti.length > 1))      // or more than one smart card reader
					{
						// One-element arrays carry the dialog's results and any `CrsException` out
						// of the anonymous `Runnable`, because it can only capture final locals.
						final int[] myRoSlot = new int[1];
						final Exception[] connectException = new Exception[1];
						// Passing the Exception through commonData would be better!
						try
						{
							final TokenInfo[] sla = ti; 
							SwingUtilities.invokeAndWait(new Runnable() 
							{
								public void run() 
								{
									try														
									{
										ConnectDialog dlg = new ConnectDialog (mySe,commonData.targets, sla, pkcs11, firstTime);
										dlg.show();
										myTarget = dlg.getSelectedTarget();
										myRoSlot[0] = dlg.getSelectedSlot();
										if (noCcm || testOffline)
										{
											// In test modes `mySSL` and `myRO` are the same `RO`
											// object, built from the selected certificate and slot
											// with no key.
											mySSL = myRO = 
												new RO(dlg.getSelectedCert(),myRoSlot[0],null,null);
										}
									}
									catch(CrsException ce)
									{
										connectException[0] = ce;
									}
								}
							});
						}
						catch (Exception exx) {}
						// A `CrsException` raised inside the dialog is rethrown here on the
						// calling thread, after `invokeAndWait` has returned.
						if (connectException[0] != null) throw connectException[0];						
						roSlot = myRoSlot[0];
					}
					else
					{
						myTarget = commonData.targets[0];
						// `roSlot` stays -1 when no card was found, which the check above allows
						// only in offline testing.
						if (null != ti && ti.length > 0) roSlot = ti[0].slotID;
					}
					// A null target means the dialog gave no selection, which leads to
					// `disconnect` below instead of an error.
					if (null != myTarget)
					{
						Pointer.busy(mySe);
						if (testOffline)
						{
							// Offline mode needs no network: it uses a test dispatcher, sets both
							// role flags and takes the logon serial from the `mySSL` that the
							// dialog branch built.
							myTarget = new Target("Offline Test",null,null,null,null);
							commonData.cccpDisp = new TestCccpDispatcher();
							commonData.rcRO = commonData.raRO = true;
							commonData.logonROCertSerialNr = mySSL.cert.getSerialNumber().toString();
							CccpRequest.setRoCertSerial(commonData.logonROCertSerialNr);
						}
						else
						{
							myHost = myTarget.getCcm();
							tracer.trace(Tracer.INFO,"Connecting to "+myTarget+" ("+myTarget.getCcm()+","+myTarget.getCms()+")");
							// `connect` must finish before the dispatcher is created, because it
							// fills `mySSL`, whose certificate and key the HTTP dispatcher uses.
							connect (roSlot);
							commonData.cccpDisp = new HttpCccpDispatcher(myTarget,mySSL.cert,mySSL.key);
						}
						Splash.show(mySe.getLayeredPane(),resSE.getString ("msg_ConnectWait"));
						// Predefined registration values and caches are loaded only after a
						// dispatcher exists, then the explorer is enabled and card events start.
						loadPredefs();
						CacheLoader.load();
						tracer.traceCmsInfo();
						mySe.activate (true);
						startPkcs11Listener();
						Pointer.normal();
						// The embedded server is started only when `server.port` is non-zero;
						// `loadConfigFile` has already checked that its class is present.
						if (0 != commonData.serverPort)
						{
							CrsServer.start(commonData.serverPort);
						}
					}
					else disconnect();
				}
				catch (Exception x)
				{
					// A `CrsException` is rethrown as it is. Any other error first goes through
					// `NetUtil.checkNetwork`, which may throw its own error, and the original is
					// rethrown if it does not. In every case the inner catch disconnects before
					// the error leaves.
					try
					{
						Splash.hide();
						mySe.activate (false);
						tracer.traceError (x);
						if (x instanceof CrsException) throw x;
						NetUtil.checkNetwork (myHost, myTarget);
						throw x;
					}
					catch	(Exception xx)
					{
						disconnect();
						throw xx;
					}
				}
			} // if (connect)
		}
		finally
		{
			Splash.hide();
			Pointer.normal();
			NetUtil.copyHttpsToHttp();
		}
	}
	
	/**
	 * Logs on to the back end with the card in `roSlot`. It configures the SDK environment,
	 * creates a connector whose SSL certificate provider is bound to that slot, connects unless
	 * ACA is set, then copies the SSL and RO credentials from the provider. `connectRoSlot` is
	 * valid only while this method runs.
	 */
	public void connect (int roSlot) throws Exception
	{
		lastRoSlot = roSlot;
		connectRoSlot = roSlot;
		initPkcs11();
		commonData.cmsdk.setRootFile(commonData.cmsdk.getProperty("cm.ssl.rootfile")); 
		commonData.cmsdk.setTraceWriter(new PrintWriter(tracer.getPrintStream()));
		commonData.cmsdk.setTraceLevel(commonData.cmsdk.getProperty("cm.sdk.trace",Environment.NO_TRACE)); 
		// The CCM logon is required only when neither ACA mode nor `test.noccm` is active.
		boolean useCcm = !commonData.ACA && !commonData.getBool("test.noccm",false);
		// The SDK is limited to these two cipher suites before the toolkit and connector are
		// created from it.
		String[] sa = {"SSL_RSA_WITH_DES_CBC_SHA","SSL_RSA_WITH_3DES_EDE_CBC_SHA"};
		commonData.cmsdk.setCiphers(sa);
		myToolkit = new Toolkit(commonData.cmsdk);
		// Selector and provider are created together here; the provider reads certificates from
		// the RO slot, and the selector is used again below to pick the SSL certificate.
		AbstractSSLSelector sslSelector = new SimpleSSLSelector("","");
		sslProvider = new SSLCertificateProvider(pkcs11,roSlot);
		myConnector = myToolkit.createConnector (myHost, sslSelector, sslProvider);
		System.out.println("Created CCM connector for " + myConnector.getHost() +" ("+myHost+")");
		try
		{
			Splash.showMessage(mySe.getLayeredPane(),resSE.getString ("msg_LogonWait"));
			Splash.setTitle(resSE.getString("title_LogonRequest"));
			if (!commonData.ACA) 
			{
				tracer.trace(Tracer.DEBUG, "Now starting to connect to CCM");
				try
				{
					myConnector.connect();
				}
				catch (Exception ee)
				{
					// Within the non-ACA branch, `useCcm` is false only under `test.noccm`, so
					// only then is a failed CCM connect logged and ignored.
					if (useCcm) throw ee; // useCcm = !ACA && !test.noccm
					tracer.trace(Tracer.INFO,"Ignore CCM Connect Error: "+ee.getMessage());
				}
				tracer.trace(Tracer.DEBUG, "Now done with connecting to CCM");
			}
			else
			{
				tracer.trace(Tracer.DEBUG, "Not connecting to CCM");
			}
			// Without a CCM connect, the connector does not log the provider on. The provider is
			// therefore logged on here with the first certificate the selector accepts as an SSL
			// certificate.
			if (!useCcm && !commonData.getBool("test.offline",false))
			{
				X509Certificate[] certs = sslProvider.listCertificates();
				int i=0;
				while (i<certs.length && !sslSelector.isSSLCertificate(certs[i])) i++;
				sslProvider.login(certs[i],null);
			}
			// The provider holds the credentials only after a logon. The SSL certificate serial
			// becomes the RO serial sent with every CCCP request.
			mySSL = sslProvider.getSSL();
			myRO = sslProvider.getRO();
			commonData.logonROCertSerialNr = mySSL.cert.getSerialNumber().toString();
			CccpRequest.setRoCertSerial(commonData.logonROCertSerialNr);
		}
		catch (Exception e)
		{
			tracer.traceError (e);
			// Errors are reported in order of precedence: the provider's own logon error first,
			// then a missing RO card when the provider saw no certificates, and otherwise the
			// error wrapped as a `CcmRequestException`.
			Exception p = sslProvider.getLastLoginError();
			if (null != p)
			{
				throw p;
			}
			if (0 == sslProvider.getCertCount()) throw new CrsException(resSE.getString("msg_NoROCard"));
			throw new CcmRequestException(e);
		}
		finally
		{
			connectRoSlot = -1;
			Splash.hide();
		}
	}
	
	/**
	 * Drops the CCM connection and shows a modal warning on the event thread, which blocks this
	 * thread until the user confirms. It then connects again. Failures are only traced, so the
	 * caller learns of them only when its next request fails.
	 */
	public void reconnect (final JLayeredPane pane) throws Exception
	{
		tracer.trace(Tracer.INFO,"Reconnection of CM ...");
		try
		{
			myConnector.disconnect();
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog (pane, 
					MessageFormat.getTextComponent (
					Pin.getMessage ("msg_ReconnectX")),
					DialogText.WARNING_TITLE,
					JOptionPane.WARNING_MESSAGE);
				}
			});
			myConnector.connect();
			tracer.trace(Tracer.INFO,"Now done with connecting to CCM");
		}
		catch (Exception e)
		{
			tracer.traceError (e);
		}
	}

	/**
	 * Initializes the PKCS#11 library and checks which one is loaded. Only the library name tested
	 * below is accepted, and only at or above `VersionInfo.MIN_ASIGN_CLIENT_VERSION`. Any other
	 * name, including an unset property, raises `msg_Pkcs11LibraryXX`. `loadConfigFile` sets this
	 * property to that name when it is absent.
	 */
	private static void initPkcs11 () throws Pkcs11Exception, CrsException
	{
		pkcs11.initialize(null);
		String lib = System.getProperty ("com.hp.pkcs11.lib", null);
		if ("asignp11".equals(lib))
		{
			Version libVer = new Version (pkcs11.getInfo().getLibraryVersion());
			if (libVer.compareTo (VersionInfo.MIN_ASIGN_CLIENT_VERSION) < 0)
			{
				throw new CrsException ("msg_Pkcs11VersionXXX",
					new Object[] { libVer, VersionInfo.MIN_ASIGN_CLIENT_VERSION, pkcs11.getInfo() });
			}
		}
		else
		{
			throw new CrsException ("msg_Pkcs11LibraryXX", new Object[] {lib, pkcs11.getInfo() });
		}
	}
	
	private void startPkcs11Listener ()
	{
		// The listener starts only once back-end parameters are loaded (`commonData.cms`
		// non-null). The polling interval comes from `reader.polling`, default 1000.
		if (null != commonData.cms)
		{
			try 
			{
				pkcs11.addSlotListener(-1, this, commonData.getInt ("reader.polling", 1000));
			}
			catch (Exception x) 
			{
				tracer.handleError (x);
			}
		}
	}
	
	/**
	 * Resets the whole session: disables the explorer, closes the CCM connection and dispatcher,
	 * clears every static credential, target and inserted-card field, stops the server, removes
	 * slot listeners and finalizes PKCS#11. Every `Throwable` is traced rather than thrown, so
	 * failure paths can call it freely, and `init` must run again to reconnect.
	 */
	public static void disconnect()
	{	
		try
		{
			tracer.trace(Tracer.INFO, "Disconnecting ...");
			commonData.notice = "";
			mySe.activate (false);
			if (null != myConnector && myConnector.isConnected())
			{
				myConnector.disconnect();
			}
			Toolkit.clearSSLCache();
			myConnector = null;
			sslProvider = null;
			myToolkit = null;
			commonData.product = null;
			commonData.annualFee = null;
			commonData.cardFee = null;
			commonData.company = null;
			commonData.cms = null;
			commonData.notice = "";
			// A fresh empty map replaces the old product rights, so callers never see rights left
			// over from the previous connection.
			commonData.productRights = new HashMap();
			mySSL = null;
			myRO = null;
			roCardNumber = null;
			if (null != commonData.cccpDisp) commonData.cccpDisp.disconnect();
			commonData.cccpDisp = null;
			myTarget  = null;
			myHost = null;
			CertWriter.reset();
			insertedCardNumber = null;
			insertedCardType = ExtCard.UNKNOWN;
			insertedExtCardNr = null;
			lastInsertedSlot  = -1;
			Token.clear();
			if (0 != commonData.serverPort)
			{
				CrsServer.stop();
			}
			// Listeners are removed before `cFinalize`, so no slot event arrives against a
			// finalized library; a finalize failure is only traced.
			pkcs11.removeAllSlotListeners();
			try { pkcs11.cFinalize(); } catch (Exception x) { tracer.traceError (x); }
			tracer.trace(Tracer.INFO,"Garbage collection ...");
			System.runFinalization();
			System.gc();
		}
		catch (Throwable t)
		{
			tracer.traceError (t);
		}
	}

	@Override
	public synchronized void slotEventOccured (Pkcs11 pkcs11, int slotID)
	{
		try
		{
			SlotInfo si = pkcs11.getSlotInfo (slotID);
			boolean present = si.isTokenPresent();
			tracer.trace (Tracer.INFO, "slot event: " +
			                           ((present) ? "card" : "no card") +
			                           " in slot " + slotID);
			if (! si.isHwSlot())
			{
				// do not care about soft slots
				return;
			} 
			// `mySSL` and `myRO` are set here, because the listener is started only after a
			// successful connect and `disconnect` removes it.
			if (slotID == mySSL.slot || slotID == myRO.slot)
			{
				// CMS connection card removed
				if (! present) 
				{
					cardRemoved (slotID);
					return;
				}
				TokenInfo ti = pkcs11.getTokenInfo (slotID);
				// The first present-card event for the RO slot only records its serial; later
				// events compare against it.
				if (null == roCardNumber)
				{
					roCardNumber = ti.serialNumber;
					return;
				}
				if (! roCardNumber.equals (ti.serialNumber))
				{
					cardRemoved (slotID);
				}
				return;
			}
			if (present)
			{
				Pointer.busy();
				TokenInfo ti = pkcs11.getTokenInfo (slotID);
				// One non-RO card is tracked at a time. For example, with card 5 tracked in slot
				// 2, an insertion in slot 3 is ignored, card 5 reported again in slot 2 is
				// ignored, and card 7 in slot 2 is handled as a swap.
				if (null != insertedCardNumber)
				{
					if (lastInsertedSlot != slotID)
					{
						// the card numbers are not the same, card is in another
						// slot now => ignore this insertion
						tracer.trace (Tracer.INFO, "Insertion ignored. Card " + insertedCardNumber + " is already inserted in slot " + lastInsertedSlot);
						return;
					}
					if (insertedCardNumber.equals (ti.serialNumber))
					{
						tracer.trace (Tracer.INFO, "Insertion ignored. This card is already inserted");
						return;
					}
					tracer.trace (Tracer.INFO, "Card in slot " + slotID + " has changed from " + insertedCardNumber + " to " + ti.serialNumber);
					cardRemoved (slotID);
					cardInserted (ti);
				}
				else cardInserted (ti);
			}
			else
			{
				// A removal matters only for the slot of the tracked card; removals from other
				// hardware slots do nothing.
				if (null != insertedCardNumber)
				{
					if (lastInsertedSlot == slotID)
					{
						cardRemoved (slotID);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure, including the exception `cardRemoved` throws when the RO card is
			// removed, is shown to the user. The inserted-card state is then cleared, so the next
			// insertion starts fresh.
			tracer.handleError (t);
			// set member variables to null
			insertedCardNumber = null;
			insertedCardType = ExtCard.UNKNOWN;
			insertedExtCardNr = null;
			Token.clear();
			mySe.cardRemoved();
		}
		finally
		{
			Pointer.normal();
            // The card icon is cleared after every event, whatever its outcome.
            mySe.setCardIcon(null);
		}
	}
	
	/**
	 * Classifies a newly inserted non-RO card and dispatches it by card type. The slot and serial
	 * are recorded before any check that can throw, so a rejected card is still not processed
	 * again on repeat events. The token is published only when the type-specific step succeeds.
	 */
	private void cardInserted (TokenInfo ti) throws Exception
	{
		tracer.trace (Tracer.INFO, "cardInserted: " + ti.serialNumber + " in slot " + ti.slotID + " " + ti.label + " (" + ti.model + ")");
		if (ti.slotID == mySSL.slot || ti.slotID == myRO.slot) 
		{
			// ignore connect card
			return;
		}
		String serialNumber = ti.serialNumber;
		// A card without a serial gets a display text from the resources, which is then checked
		// like any other serial.
		if (null == serialNumber) serialNumber = resSE.getString ("msg_CardSerialMissing");
		boolean decimal = true;
		// check if serialNr is a decimal (else A-Sign card)
		try {Long.parseLong(serialNumber); } catch (Exception x) { decimal=false; }
		// Every decimal serial is also valid hexadecimal. A serial like "00AB" fails the decimal
		// test but passes the hex test, and one with non-hex letters fails both.
		boolean hexadecimal = decimal;
		if (!decimal)
		{
			try
			{
				Long.parseLong(serialNumber,16);
				hexadecimal = true;
			}
			catch (Exception e) {}
		}
		lastInsertedSlot = ti.slotID;
		insertedCardNumber = serialNumber;
		
		// look for atrust, A-Sign or Watchdata card
		if (decimal && serialNumber.length() < 16) serialNumber = StringFormat.padZeroes(serialNumber,16);
		mySe.setCardNumber (serialNumber,Icons.CARD_WORK);
		
		token = new Token (ti);
		int extCardType = token.getType();
		insertedCardType = extCardType;
		insertedExtCardNr = null;
		// An unknown card type and any type outside the five handled below are rejected, with the
		// token's label, model and manufacturer in the message.
		if (extCardType == ExtCard.UNKNOWN)
		{
			throw new CrsException ("msg_UnknownCardXXX",
												 new Object[] { ti.label, ti.model, ti.manufacturerID } );
		}
		if (extCardType != ExtCard.STARCOS &&
		    extCardType != ExtCard.ACOS &&
		    extCardType != ExtCard.WU &&
		    extCardType != ExtCard.CARDOS && 
				extCardType != ExtCard.ACOS_ID)
		{
			throw new CrsException ("msg_UnsupportedCardXXX", 
													 new Object[] { ti.label, ti.model, ti.manufacturerID } );
		}
		
		if (extCardType == ExtCard.STARCOS)
		{
			// read only the certificates
			token.read (pkcs11,com.hp.pkcs11.Attribute.CKO_CERTIFICATE,Token.CERTS);
			tracer.trace (Tracer.INFO, "Card " + serialNumber + " contains " + token.size() + " user certs.");
			if (0 == token.size())
			{
				return;
			}
			// A card with certificates must have exactly two and a decimal serial before its
			// certificate signatures are checked.
			if (token.size() != 2)
			{
				throw new CrsException ("msg_WrongNumberOfCertsOnCardXXX",
										   new Object[] { new Integer(token.size()), serialNumber, ti.label });
			}
			if (! decimal)
			{
				throw new CrsException ("msg_CardSerialInvalidXX", new Object[] { serialNumber, ti.label } );
			}
			token.checkCertSignature();
			try
			{
				insertedExtCardNr = serialNumber;
				// The explorer decides whether this insertion is a pickup; only then must the
				// certificates also be currently valid.
				boolean pickup = mySe.cardInserted(serialNumber,ti.slotID,null,extCardType);
				tracer.trace(Tracer.DEBUG, "Pickup ? " + pickup);
				if (pickup)
				{
					token.checkCertValid();
				}
			}
			catch (Exception e)
			{
				tracer.traceError (e);
				// On any failure the card is treated as removed, which clears the tracked state,
				// and the error is rethrown to `slotEventOccured`.
				cardRemoved (ti.slotID);
				throw e; 
			}
		}
		else if (extCardType == ExtCard.WU)
		{
			cardInsertedWu(ti,serialNumber,hexadecimal,extCardType);
		}
		else if (extCardType == ExtCard.ACOS)
		{
			cardInsertedAcos(ti,serialNumber,decimal,extCardType);
		}
		else if (extCardType == ExtCard.CARDOS)
		{
			cardInsertedCardOs(ti,serialNumber,decimal,extCardType);
		}
		else if (extCardType == ExtCard.ACOS_ID)
		{
			cardInsertedAcosId(ti,serialNumber,decimal,extCardType);
		}
		Token.set(token);
	}
	
	/**
	 * The serial must be decimal. The chip number is read in a short session that is always
	 * closed. For training back ends, or the all-zero serial, the real card number is fetched from
	 * the back end by chip number. If none is found, a signatory search dialog opens on the event
	 * thread unless another `CrsDialog` is already open.
	 */
	private void cardInsertedAcos(TokenInfo ti,String serialNumber,boolean decimal,int extCardType) 
		throws CrsException, Pkcs11Exception, IOException, Exception
	{
		if (!decimal) throw new CrsException ("msg_CardSerialInvalidXX", new Object[] { serialNumber, ti.label } );
		boolean training = commonData.cms.cmsType == CmsParam.TYPE_TRAINING;
		String extCardNr = null;
		Session s = pkcs11.openSession ("INS", ti.slotID, false);
		try
		{
			extCardNr = Registration.getChipNr(s);
			insertedExtCardNr = extCardNr;
			token.setExtCardNr(extCardNr);
			tracer.trace(Tracer.DEBUG,"ACOS ExtCardNr="+extCardNr);
		}
		finally
		{
			s.close();
		}
		// Example: the padded serial "0000000000000000" on a production back end still triggers
		// the lookup, while a non-zero serial is used as it is.
		if (training || "0000000000000000".equals(serialNumber))
		{
			serialNumber = CmsFetcher.checkExtCard(extCardType,extCardNr,null);
			if (null != serialNumber)
			{
				token.setSerial(serialNumber);
				mySe.setCardNumber (serialNumber, Icons.CARD);
			}
		}
		if (null != serialNumber)
		{
			mySe.cardInserted(serialNumber,ti.slotID,extCardNr,extCardType);
		}
		else
		{
			if (null == CrsDialog.getCurrent(false)) SwingUtilities.invokeLater (new Runnable(){
				public void run()
				{
					try
					{
						StateDialog dlg = new StateDialog (commonData.explorer, new SearchSigPanel());
						dlg.setVisible(true);
					}
					catch (Exception e)
					{
						commonData.tracer.handleError(e);
					}
				}
			});
		}
	}
	
	/**
	 * Requires a hexadecimal serial, reads public-key objects and uses the serial itself as the
	 * external card number. On a pickup with `server.port` set, exactly two keys must be present,
	 * and the first key's modulus and exponent, as uppercase hex, are registered through
	 * `verifyCardReg`. After any pickup the card is treated as removed; any failure also clears it
	 * and is rethrown.
	 */
	private void cardInsertedWu(
			TokenInfo ti,
			String serialNumber,
			boolean hexadecimal,
			int extCardType) 
			throws CrsException, Pkcs11Exception, CertificateException, 
			NoSuchAlgorithmException, InvalidKeySpecException, IOException, 
			NoSuchProviderException, Exception
	{
		if (!hexadecimal)
		{
			throw new CrsException ("msg_CardSerialInvalidXX", new Object[] { serialNumber, ti.label } );
		}
		token.read (pkcs11, com.hp.pkcs11.Attribute.CKO_PUBLIC_KEY, Token.KEYS);
		token.setExtCardNr(serialNumber);
		try
		{
			insertedExtCardNr = serialNumber;
			boolean pickup = mySe.cardInserted(extCardType,serialNumber,ti.slotID);
			tracer.trace(Tracer.DEBUG, "Pickup ? " + pickup);
			if (pickup)
			{
				boolean wu_enabled = 0 != commonData.serverPort;
				if (wu_enabled)
				{
					if (token.size() != 2)
					{
						throw new CrsException ("msg_WrongNumberOfCertsOnCardXXX",
												   new Object[] { new Integer(token.size()), serialNumber, ti.label });
					}
					RSAPublicKey sigKey = token.getRsaPublicKeys()[0];
					tracer.trace("SQL: \ndelete from cardreg where cardnr = '" + serialNumber + 
					                    "' \ninsert into cardreg values ('" + serialNumber + "', '" + 
							sigKey.getModulus().toString(16).toUpperCase() + "','" + 
							sigKey.getPublicExponent().toString(16).toUpperCase() + "',null)");
					verifyCardReg(serialNumber,sigKey.getModulus().toString(16).toUpperCase(),
								 sigKey.getPublicExponent().toString(16).toUpperCase());
				}
				// Clears the tracked state after a pickup; the slot equals `lastInsertedSlot`
				// here, so the card is forgotten and reinserting it is handled again.
				cardRemoved(ti.slotID);
			}
		}
		catch (Exception e)
		{
			tracer.traceError (e);
			cardRemoved (ti.slotID);
			throw e; 
		}
	}
	
	/**
	 * Clears state for the tracked card slot or the RO slot. For the RO slot it also closes any
	 * open `CrsDialog`, disconnects, marks the RO card as removed and always throws
	 * `msg_ROCardRemoved`, so code after a call for that slot is never reached.
	 */
	private void cardRemoved (int slotID) throws Exception
	{
		tracer.trace(Tracer.INFO, "cardRemoved: slot "+slotID);
		if (slotID == lastInsertedSlot || slotID == mySSL.slot || slotID == myRO.slot)
		{
			// Sessions are closed before the token is dropped, so no session stays open against a
			// card that is gone.
			try { pkcs11.closeAllSessions(slotID); } catch (Throwable e) {} // don't care. could be already closed (or any other error situation)
			insertedCardNumber = null;
			insertedCardType = ExtCard.UNKNOWN;
			insertedExtCardNr = null;
			Token.clear();
			token = null;
			mySe.cardRemoved();
		}
		if (slotID == mySSL.slot || slotID == myRO.slot)
		{
			// The RO fields are cleared before `disconnect`, which clears them too.
			mySSL = null;
			myRO = null;
			// first the dialog (if open)
			CrsDialog dlg = CrsDialog.getCurrent(false);
			if (null != dlg) dlg.dispose();
			// second: disconnect
			disconnect();
			mySe.setRoCardRemoved(true);
			throw new CrsException(resSE.getString("msg_ROCardRemoved"));
		}
	}

	/**
	 * Same flow as `cardInsertedAcos`, except that the chip number comes from
	 * `CardOsSmartCard.getIdicc`. Besides training back ends and the all-zero serial, the serial
	 * "0102030405060708" also triggers the lookup by chip number.
	 */
	private void cardInsertedCardOs(TokenInfo ti, String serialNumber,
			boolean decimal, final int extCardType) 
		throws CrsException, Pkcs11Exception, IOException, Exception
	{
		if (!decimal) throw new CrsException ("msg_CardSerialInvalidXX", new Object[] { serialNumber, ti.label } );
		boolean training = commonData.cms.cmsType == CmsParam.TYPE_TRAINING;
		String extCardNr = null;
		Session s = pkcs11.openSession ("INS", ti.slotID, false);
		try
		{
			ISmartCard cu = new CardOsSmartCard(s);
			extCardNr = cu.getIdicc();
			insertedExtCardNr = extCardNr;
			token.setExtCardNr(extCardNr);
			tracer.trace(Tracer.DEBUG,"CardOS ExtCardNr="+extCardNr);
		}
		finally
		{
			s.close();
		}
		if (training || "0102030405060708".equals(serialNumber) || "0000000000000000".equals(serialNumber))
		{
			serialNumber = CmsFetcher.checkExtCard(extCardType,extCardNr,null);
			if (null != serialNumber)
			{
				token.setSerial(serialNumber);
				mySe.setCardNumber (serialNumber, Icons.CARD);
			}
		}
		if (null != serialNumber)
		{
			mySe.cardInserted(serialNumber,ti.slotID,extCardNr,extCardType);
		}
		else
		{
			if (null == CrsDialog.getCurrent(false)) SwingUtilities.invokeLater (new Runnable(){
				public void run()
				{
					try
					{
						StateDialog dlg = new StateDialog (commonData.explorer, new SearchSigPanel());
						dlg.setVisible(true);
					}
					catch (Exception e)
					{
						commonData.tracer.handleError(e);
					}
				}
			});
		}
	}

	
	/**
	 * Same flow as `cardInsertedCardOs`, but the chip number is read through `AcosIdSmartCard`;
	 * the trace text is shared with that method.
	 */
	private void cardInsertedAcosId(final TokenInfo ti, String serialNumber,
			boolean decimal, final int extCardType) 
		throws CrsException, Pkcs11Exception, IOException, Exception
	{
		if (!decimal) throw new CrsException ("msg_CardSerialInvalidXX", new Object[] { serialNumber, ti.label } );
		boolean training = commonData.cms.cmsType == CmsParam.TYPE_TRAINING;
		String extCardNr = null;
		Session s = pkcs11.openSession ("INS", ti.slotID, false);
		try
		{
			ISmartCard cu = new AcosIdSmartCard(s);
			extCardNr = cu.getIdicc();
			insertedExtCardNr = extCardNr;
			token.setExtCardNr(extCardNr);
			tracer.trace(Tracer.DEBUG,"CardOS ExtCardNr="+extCardNr);
		}
		finally
		{
			s.close();
		}
		if (training || "0102030405060708".equals(serialNumber) || "0000000000000000".equals(serialNumber))
		{
			serialNumber = CmsFetcher.checkExtCard(extCardType,extCardNr,null);
			if (null != serialNumber)
			{
				token.setSerial(serialNumber);
				mySe.setCardNumber (serialNumber, Icons.CARD);
			}
		}
		if (null != serialNumber)
		{
			mySe.cardInserted(serialNumber,ti.slotID,extCardNr,extCardType);
		}
		else
		{
			if (null == CrsDialog.getCurrent(false)) SwingUtilities.invokeLater (new Runnable(){
				public void run()
				{
					try
					{
						StateDialog dlg = new StateDialog (commonData.explorer, new SearchSigPanel());
						dlg.setVisible(true);
					}
					catch (Exception e)
					{
						commonData.tracer.handleError(e);
					}
				}
			});
		}
	}


	

    /**
     *    requestor execution with logon and reconnection of CMS when nec.
     *
     */
    public Response send(final JLayeredPane pane, Requestor requestor) throws Exception
    {
    	// `x` keeps the last failure across loop passes. It decides whether the next pass
    	// reconnects first, and whether the method ends in `AlreadyHandledException` instead of a
    	// response.
    	Exception x = null;
    	boolean retry = false;
    	Object o = null;
    	SignatureCertificateProvider signProvider = null;

    	do
    	{
	    	try 
	    	{
		    	// Check Connection to CMS and reconnect if required
		    	boolean connStat
		    			= (null != myConnector && myConnector.isConnected()) ? true
		    						: false;
		    	// Reconnects when the connection is down, or before a retry whose failure was not
		    	// a PIN or sign error. After a PIN error the same connection is kept.
		    	if (!connStat || (retry && !(x instanceof CrsPkcs11Exception)))
		    	{					
		    		tracer.trace(Tracer.ERROR,"CM Connection is not connected, attempting reconnect.");
		    		reconnect (pane);
		    		tracer.trace(Tracer.INFO,"CM Reconnection was successful.");					
		    	}
		    		
		    	// Certificate provider and request signer
		    	retry = false;
		    	x = null;
		       	// A new signature provider and signer are built on every pass, so each attempt
		       	// logs on to the RO card again.
		       	signProvider = new SignatureCertificateProvider(pkcs11,myRO);
		    	RequestSigner mySigner = myToolkit.createRequestSigner (new SimpleSignatureSelector(""), signProvider);
		    	Request req = requestor.getRequest();
		    	req.setConnector (myConnector);
		    	req.setRequestSigner (mySigner);
	 			int signStat = Session.getLastSignStatus();
	 			String txt = Pin.getMessage("msg_SignRequestX");
	 			if (req instanceof TokenRequest) txt = Pin.getMessage("msg_SignCertRequestX");
	 			Splash.showPinMessage(pane,txt);
	 			Splash.setTitle(resSE.getString("title_SignRequest"));
		    	try 
		    	{
		    		// Only token, revocation and reinstate requests are supported. The
		    		// `CrsException` for any other class is thrown inside this try and so leaves
		    		// as a `CcmRequestException`, unless a logon or sign error was recorded.
		    		if (req instanceof TokenRequest) 
		    		{
		    			o = ((TokenRequest)req).execute();
		    		}
		    		else if (req instanceof RevocationRequest)
		    		{
		    			o = ((RevocationRequest)req).execute();
		    		}
		    		else if (req instanceof ReinstateRequest)
	                {
	                    o = ((ReinstateRequest)req).execute();
	                }
					else throw new CrsException ("Unexpected cm request class: " + req.getClass());
		    	}
		    	catch (Exception e) 
		    	{
		    		tracer.traceError (e);
					// A nonzero last sign status overrides the provider's logon error. Either
					// becomes a `CrsPkcs11Exception` with a user message; everything else becomes
					// a `CcmRequestException`.
					com.hp.pkcs11.Pkcs11Exception p = null;
		    		if (null != signProvider) p = signProvider.getLastLoginError();
		 			signStat = Session.getLastSignStatus();
		 			if (0 != signStat) p = new Pkcs11Exception(signStat);
		 			if (null != p) throw new CrsPkcs11Exception(p.getUserMessage("msg_AuthError"));
		    		throw new CcmRequestException(e);
		    	}
		    } 
	    	catch (final Exception ee)
	    	{
	    		tracer.traceError(ee);
	    		x=ee;
	   			Splash.hide();
	    		// Retry is option 0, and `showOptionDialog` returns the chosen index. Retry gives
	    		// 0, which equals `JOptionPane.OK_OPTION`, so the loop repeats. Cancel gives 1 and
	    		// closing the dialog gives -1, and both end the loop.
	    		final Object[] options = {DialogText.BUTT_RETRY,DialogText.BUTT_CANCEL};
	    		final Integer[] sel = new Integer[1];
	    		final String msg = ee.getMessage();
	    		SwingUtilities.invokeAndWait(new Runnable(){
	    			public void run()
	    			{
			    		int m = JOptionPane.showOptionDialog(pane, 
			    					MessageFormat.getTextComponent(msg),
						            DialogText.ERROR_TITLE, 
						            JOptionPane.DEFAULT_OPTION, 
						            JOptionPane.ERROR_MESSAGE,
						            null, options, options[0]);
			    		sel[0] = new Integer(m);
			    	}
			    });                                
			    retry = JOptionPane.OK_OPTION == sel[0].intValue();
	    	}
    		finally
    		{
				Splash.hide();
    		}
    	}
    	while (retry);
		if (null != x)
		{
			// The user has already seen the error in the retry dialog, so the caller gets a marker
			// exception.
			throw new AlreadyHandledException();
		}
		return (Response)o;
    }

	/**
	 * Returns the absolute path of an existing directory after proving it is writable by creating
	 * `test.tmp` in it. The file is removed in the finally block, and `deleteOnExit` removes it
	 * later if that delete fails. A missing path or a non-directory raises `msg_NoDirX`; a failed
	 * create raises `msg_NoWriteXX`.
	 */
	private static String getDirPath (String path, boolean checkWrite) throws CrsException
	{
		File f = new File(path);
		File tmp = null;
		if (f.exists() && f.isDirectory())
		{
			try
			{
				tmp = new File (f,"test.tmp");
				tmp.deleteOnExit();
				tmp.createNewFile();
			}
			catch (Throwable t)
			{
				throw new CrsException("msg_NoWriteXX",new Object[]{path,t.getMessage()});
			}
			finally
			{
				try
				{
					if (null != tmp && tmp.exists()) tmp.delete();
				}
				catch (Throwable e) {}
			}
		}
		else
		{
			throw new CrsException ("msg_NoDirX", new Object[] { path } );
		}
		return f.getAbsolutePath();
	}
	
	/**
	 * Sets the RA code and branch from the main configuration (defaults "00000" and "0000").
	 * `raid.conf` in the configuration directory, when present, overrides them with its
	 * `crs.ra.code` and `crs.ra.branch` keys. Returns that file's name for tracing, or null.
	 * `commonData.configDir` must be set first.
	 */
	private static String setRaCodeBranch() throws CrsException
	{
		commonData.raCode = commonData.getString ("ra.code", "00000");
		commonData.raBranch = commonData.getString ("ra.branch", "0000");

		// allow configuration of RA Code and Branch in extra file
		String fn = commonData.configDir + "/raid.conf";
		if (new File(fn).exists()) {
			com.hp.atrust.tools.Environment e = new com.hp.atrust.tools.Environment();
			try {
				e.load (fn);
			} catch (IOException io) {
				throw new CrsException("msg_ConfigErrorXX", new Object[]
									{fn, io.getMessage()});
			}

			commonData.raCode = e.getString ("crs.ra.code", commonData.raCode);
			commonData.raBranch = e.getString ("crs.ra.branch", commonData.raBranch);
		} else {
			fn = null;
		}
		return fn;
	}

	/**
	 * Loads `crs.conf` from the directory in `crs.config.path` (default "config") and turns its
	 * values into `commonData` settings and tracer setup. It fails early with a `CrsException` on
	 * an unreadable file, a missing required key, a missing directory or a missing command
	 * executable.
	 */
	private static void loadConfigFile () throws Exception
	{
		String cd = System.getProperty("crs.config.path","config");
		String fn = cd + "/crs.conf";
		try
		{
			commonData.load(fn);
		}
		catch (IOException io)
		{
			throw new CrsException("msg_ConfigErrorXX",new Object[]
								{fn, io.getMessage()});
		}
		commonData.configDir = cd;
		
		String raid = setRaCodeBranch();
		
		String td  = commonData.getString("trace.dir","%INSTALLDIR%/trace/");
		int purge = commonData.getInt("trace.purge",30);
		// The trace file name combines the RA code, an underscore and the branch zero-padded to
		// four characters, so each branch writes its own trace files.
		String ra = commonData.raCode + "_" + StringFormat.padZeroes(commonData.raBranch,4);
		tracer.setTraceFile (td, ra, purge);
		int tl = commonData.getInt("trace.level",Tracer.INFO);
		tracer.setTraceLevel(tl);
		boolean ts = commonData.getBool("trace.stack",false);
		tracer.setTraceStack(ts);
		int tm = commonData.getInt("trace.mode",Tracer.MODE_FILE);
		tracer.setTraceMode(tm);
		tracer.traceSysInfo();
		tracer.traceFile (fn);
		if (null != raid) tracer.traceFile(raid);
		
		commonData.ra  = commonData.getBool ("mode.ra", true);
		commonData.rc  = commonData.getBool ("mode.rc", true);
		commonData.err = commonData.getBool ("mode.err", false);
		// Error mode requires a non-empty `err.procid`.
		if (commonData.err)
		{
			commonData.errProc = commonData.getString ("err.procid", null);
			if (null == commonData.errProc || 0 == commonData.errProc.length())
			{
				throw new CrsException("msg_ConfigPropertyMissingX",new Object[]{"crs.err.procid"});
			}
		}
		
		// Only sets the PKCS#11 library property when it is absent, so a value given on the
		// command line wins; `initPkcs11` later accepts only this default name.
		String lib = System.getProperty ("com.hp.pkcs11.lib", "asignp11");
		System.setProperty ("com.hp.pkcs11.lib", lib);
				
		commonData.helpLocal = commonData.getBool ("help.local", false);
		String tmpstr;
		// Local help is a resource with an empty context. Online help is the configured URL, and
		// the query string carries the application version, RA code and branch, and the user
		// language.
		if (commonData.helpLocal)
		{
			String tmpstr1 = commonData.getString ("onlinehelp.path", "/help/index.html");
			commonData.helpUrl = Crs.class.getResource (tmpstr1);
			commonData.staticHelpContext = "";
		}
		else
		{
			tmpstr = commonData.getString ("help.url", "http://www.help.example/crshelp.asp");
			commonData.helpUrl = new URL (tmpstr);
			commonData.staticHelpContext =
				"?v=" + VersionInfo.getApplVersion() +
				"&ra=" + commonData.raCode + "." + commonData.raBranch +
				"&lang=" + System.getProperty ("user.language");
		}
		tracer.trace(Tracer.DEBUG, "Help URL = " + commonData.helpUrl + commonData.staticHelpContext);
		
		commonData.gui = commonData.getInt("gui.mode",Gui.ICONSANDLABEL);
		// A `gui.mode` value that shares no bit with `Gui.ICONSANDLABEL` is logged and replaced by
		// that default.
		if (0 == (Gui.ICONSANDLABEL & commonData.gui)) {tracer.trace(Tracer.ERROR,"Invalid gui.mode set. Default applied");commonData.gui = Gui.ICONSANDLABEL;}

		commonData.serverPort = commonData.getInt("server.port",0);
		if (0 != commonData.serverPort)
		{
			try
			{
				// Configuring a server port without the server classes on the class path fails the
				// start instead of failing later in `CrsServer.start`.
				Class.forName("com.hp.atrust.server.CrsServer");
			}
			catch (ClassNotFoundException e)
			{
				throw new CrsException("crs.server.port is configured but the server jar file is not found.");
			}
		}
		
		
		String path = commonData.getString("image.path",null);
		if (null != path && 0 == path.length()) path = null;
		if (null != path)
		{
			// A leading quote is stripped together with everything from the last quote on. For
			// example, "\"C:/img\"" becomes C:/img. When the only quote is the first character,
			// `lastIndexOf` returns 0 and the rest of the string is kept, so "\"C:/img" also gives
			// C:/img.
			if ('"' == path.charAt(0))
			{
				int end = path.lastIndexOf('"');
				if (0 == end) end = path.length();
				path = path.substring(1,end);
			}
			commonData.imagePath = getDirPath (path, true);
		}
		commonData.imageScan = commonData.getBool("image.scan",true);
		commonData.imageUpload = commonData.getInt("image.upload",1);
		commonData.imageResend = commonData.getInt("image.resend",0);
		// `image.upload` set to 0 requires both an image directory and `image.db`.
		if (0 == commonData.imageUpload)
		{
			if (null == commonData.imagePath) throw new CrsException( "msg_ConfigPropertyMissingX",
					 new Object[] { "crs.image.path" });
			if (null == commonData.getString("image.db",null)) throw new CrsException( "msg_ConfigPropertyMissingX",
					 new Object[] { "crs.image.db" });
		}

		tmpstr = commonData.getString ("cert.path", "%INSTALLDIR%/Certs");
		// The certificate directory must exist and be writable, and `KeyStore` is told where it
		// is.
		commonData.certDir = getDirPath(tmpstr, true);
		KeyStore.setCertDir(commonData.certDir);
		
		commonData.cmdScanAppl = commonData.getString("scan.cmd","\"%INSTALLDIR%/rascan/rascan.exe\" {1} {2}_{3} {0}");
		// Each command's executable must exist as a file before the application starts; `checkCmd`
		// returns the failing path, or null when the file exists.
		String path1 = checkCmd(commonData.cmdScanAppl);
		if (null != path1) throw new CrsException("\"scan.cmd: " + path1 + " does not exist");

		commonData.cmdPrintAppl = commonData.getString("print.cmd","\"%INSTALLDIR%/bin/rtfviewer.exe\" -f {0} -t {1} -c {2}.{3}");
		path1 = checkCmd(commonData.cmdPrintAppl);
		if (null != path1) throw new CrsException("\"print.cmd: " + path1 + " does not exist");

		if (null != commonData.imagePath) tracer.traceFolder(commonData.imagePath);
		
		commonData.webServerMailRequestDir = commonData.getString("srv.mail.path",null);
		commonData.web = null != commonData.webServerMailRequestDir;
		commonData.pkcs12Folder = commonData.getString("p12.path",null);
		commonData.pkcs12File = commonData.getString("p12.file",null);
		commonData.pkcs12Pwd = commonData.getString("p12.pwd",null);
		commonData.pkcs12Alias = commonData.getString("p12.alias",null);
		commonData.srvFolder = commonData.getString("srv.path",null);
		commonData.srvFile = commonData.getString("srv.file",null);

		// Get ACA property, default is 1
		int acaMode = commonData.getInt("aca", 1);
		if (acaMode == 2) {
			commonData.ACA = NetUtil.useACA();
		} else {
			commonData.ACA = (acaMode == 1);
		}

		tracer.trace(Tracer.INFO, "ACA=" + commonData.ACA);
		
		// Each list is read from the configuration with named columns, and the built-in rows are
		// used when none are configured.
		String[][] strArr = commonData.getList("country", new String[]{"value","name"},
							  new String[][]{
													{"A","\u00d6sterreich"},
													{"D","Deutschland"},
													{"H","Ungarn"},
													{"F","Frankreich"},
													{"I","Italien"},
													{"CH","Schweiz"},
													{"SK","Slowakien"},
													{"CZ","Tschechien"},
													{"FL","Liechtenstein"},
													{"SLO","Slowenien"}
										           });
		tracer.traceArray("property array country",strArr);
		commonData.mailCountries = new ComboItem[strArr.length];
		for (int i=0; i<strArr.length; i++)
		{
			commonData.mailCountries[i] = new ComboItem (strArr[i][0], strArr[i][1], true);
		}

		strArr = commonData.getList("id.type", new String[]{"value","name","country"},
							  new String[][]{
		                               {"REIS","Internationaler Reisepass",""},
									       {"PERS","\u00d6sterreichischer Personalausweis","AT"},
									       {"FUEH","\u00d6sterreichischer F\u00fchrerschein","AT"},
									       {"IDKA","\u00d6sterreichische Identit\u00e4tskarte","AT"}
										});
		tracer.traceArray("property array id.type",strArr);
		commonData.idTypes = new IdType[strArr.length];
		for (int i=0; i<strArr.length; i++)
		{
			commonData.idTypes[i] = new IdType (strArr[i][0], strArr[i][1],  strArr[i][2], true);
		}
		
		// Target rows are read as name, ccm, cms, cert, cert2, but the `Target` constructor below
		// takes cms before ccm, so columns 2 and 1 are passed in swapped order.
		String[][] tt = commonData.getList("target", new String[]{"name","ccm","cms","cert","cert2"},
								new String[][]{{"ca.example","ca.example","https://ca1.example/cms/cccp/default.asp","%INSTALLDIR%/Certs/cms-ssl.cer","%INSTALLDIR%/Certs/ca.example.cer"},
								               {"ca-train.example","ca-train.example","https://ca-train1.example/cms/cccp/default.asp","%INSTALLDIR%/Certs/cms-ssl_train.cer","%INSTALLDIR%/Certs/ca-train.example.cer"}
								              });
		commonData.targets = new Target[tt.length];
		for (int i=0; i<tt.length; i++)
		{
			commonData.targets[i] = new Target (tt[i][0],tt[i][2],tt[i][1],tt[i][3],tt[i][4]);
		}
		tracer.traceArray("property array target",tt);
		
		// The built-in country table comes first, followed by any configured nationalities. A
		// built-in entry's last flag is true when its third column is null, and every configured
		// entry gets true.
		strArr = commonData.getList("nationality", new String[]{"value","name"}, (String[][])null);
		tracer.traceArray("property array nationality",strArr);
		commonData.nationalities = new ComboItem[Countries.CountryArray.length + strArr.length];
		for (int i=0; i<Countries.CountryArray.length; i++)
		{
			commonData.nationalities[i] = new ComboItem (
			Countries.CountryArray[i][0],Countries.CountryArray[i][1],false,false,null==Countries.CountryArray[i][2]);
		}
		for (int i=0; i<strArr.length; i++)
		{
			commonData.nationalities[Countries.CountryArray.length+i] = new ComboItem (strArr[i][0],strArr[i][1],false,false,true);
		}
		
	}

	/**
	 * Returns null when the executable of a command line exists as a file, otherwise the path it
	 * checked. A quoted start gives the text up to the next quote, so "\"C:/a b/x.exe\" {0}"
	 * checks C:/a b/x.exe. Otherwise the first whitespace token is used, so "x.exe -f" checks
	 * x.exe. A quote without a closing quote leaves the whole string as the path. The command must
	 * not be empty.
	 */
	private static String checkCmd(String cmd)
	{
		String path = cmd;
		if ('"' == cmd.charAt(0))
		{
			int end = cmd.indexOf('"', 1);
			if (-1 != end) path = cmd.substring(1, end);
		}
		else
		{
			StringTokenizer st = new StringTokenizer(cmd);
			if (st.hasMoreTokens()) path = st.nextToken();
		}
		File f = new File(path);
		if (f.exists() && f.isFile()) return null;
		return path;
	}

	/**
	 * Returns null when disconnected or before the first logon.
	 */
	public X509Certificate getSSLCertificate()
	{
		if (null == mySSL) return null;
		return mySSL.cert;
	}
	/**
	 * Signs the image with the key of the RO card and stores the signer
	 * certificate serial number and the PKCS#7 signature in the image.
	 */
	public void signImage (JLayeredPane layeredPane, SignedImage im, Calendar time, String msgPin, String msgSign) throws Exception
	{
		if (commonData.getBool("test.noccm",false)) return;
		int login = 0;
 		int signStat = Session.getLastSignStatus();
		final SignatureCertificateProvider signProvider = new SignatureCertificateProvider(pkcs11,myRO);
        try
        {
	        Splash.showPinMessage(layeredPane,msgPin);
            // The logon passes an empty PIN string; a nonzero result becomes the provider's logon
            // error message, or the generic `msg_AuthError` when the provider has none.
            login = signProvider.login(myRO.cert,"");
            if (0 != login) {
                Pkcs11Exception p = signProvider.getLastLoginError();
                if (null != p)
                {
                    throw new CrsException(p.getUserMessage ("msg_AuthError"));
                }
                throw new CrsException(resSE.getString("msg_AuthError"));
            }
            PrivateKey privateKey = signProvider.getKey();
            im.certSerialNr = myRO.cert.getSerialNumber().toString();
            SignedData signedData = new SignedData (im.image, true);
            Attribute[] authenticatedAttributes =
                new Attribute[3];
            authenticatedAttributes[0] =
                new ContentTypeAttribute();
            authenticatedAttributes[1] =
                new MessageDigestAttribute();
            authenticatedAttributes[2] =
                new ExplicitSigningTimeAttribute (time);
            signedData.addSigner
            (
                privateKey,
                myRO.cert,
                authenticatedAttributes,
                null,
                "SHA-1"
            );
            SignedMessage signedMsg = new SignedMessage (signedData);
            im.signature = signedMsg.toByteArray();
        }
		catch (final Exception e)
		{
		 	// A nonzero sign status after a failure is turned into a user-facing authentication
		 	// error; otherwise the original exception passes through.
		 	signStat = Session.getLastSignStatus();
            if (0 != signStat)
            {
            	Pkcs11Exception pke = new Pkcs11Exception(signStat);
            	throw new CrsException(pke.getUserMessage ("msg_AuthError"));
            }
            throw e;
		}
		finally
		{
		    Splash.hide();
		}

	}
	
	/**
	 * Fills the predefined registration values: fixed defaults first, including the RA code and
	 * branch from the configuration. Any value under the `predef` node whose key is a `Sig` or
	 * `Card` constant then overrides them, and keys that are not such constants are ignored.
	 */
	private static void loadPredefs ()
	{
		CommonData commonData = CommonData.getInstance();
		commonData.initRegPreDef.put (Card.RA_CODE, commonData.raCode);
		commonData.initRegPreDef.put (Card.RA_BRANCH, commonData.raBranch);
		commonData.initRegPreDef.put (Sig.REUSE_ENC_KEY, "1");
		commonData.initRegPreDef.put (Sig.SEX_CODE, "");
		commonData.initRegPreDef.put (Sig.MAIL_COUNTRY, "A"); // default at
		commonData.initRegPreDef.put (Billing.WARRANTY_CARD,"0");
		commonData.initRegPreDef.put (Billing.COMPANY,"");
		commonData.initRegPreDef.put (Card.DATEOFBIRTH_FLAG,"0");
		commonData.initRegPreDef.put (Card.CERTIFICATE_ACCESS,"1");
		commonData.initRegPreDef.put (Card.AUTO_REPLACE_FLAG,"1");
		commonData.initRegPreDef.put (Card.ID_TYPE,"");
		commonData.initRegPreDef.put (Card.ID_COUNTRY,"AT");
		Set sigs  = Sig.getClassConstants (Sig.class);
		Set cards = Card.getClassConstants (Card.class);
		sigs.addAll (cards);
		com.hp.atrust.tools.Environment e = commonData.getNode ("predef", true);
		for (Iterator keys = sigs.iterator(); keys.hasNext(); )
		{
			String key = (String)keys.next();
			String value = e.getString (key, null);
			if (null != value) commonData.initRegPreDef.put (key, value);
		}
	}
	
	/**
	 * Builds the undecorated start-up window: two logos, the application title and the version on
	 * a white panel. The window is 400 by 250, centred on the screen and then moved up 145 pixels.
	 * For example, on a 1920 by 1080 screen x = 760 and the centred y = 415, placed at 270. Only
	 * the centred values are clamped at 0, so the final y can be negative on a small screen.
	 */
	private JWindow getSplashScreen()
	{
		JWindow w = new JWindow();
		JPanel p = new JPanel();
		w.setName("SplashScreen");
		p.setLayout(new GridBagLayout());
		p.setBackground(Color.white);
		p.setBorder (new LineBorder(Color.black,1));
		JLabel lblAtrust = new JLabel(new ImageIcon(this.getClass().getResource("/images/atrust.gif")));
		JLabel lblHp = new JLabel(new ImageIcon(this.getClass().getResource("/images/hp.gif")));
		lblAtrust.setBackground(Color.white);
		lblHp.setBackground(Color.white);
		p.add(lblAtrust,new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(24,8,0,8),0,0));
		p.add(lblHp,new GridBagConstraints(2,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(24,8,0,8),0,0));
		JLabel lblAppl = new JLabel("Card Registration System");
		lblAppl.setBackground(Color.white);
		lblAppl.setForeground(Color.black);
		lblAppl.setHorizontalAlignment(JLabel.CENTER);
		lblAppl.setFont(lblAppl.getFont().deriveFont(Font.BOLD,20f));
		JLabel lblVer = new JLabel(VersionInfo.getDisplayVersion());
		lblVer.setBackground(Color.white);
		lblVer.setForeground(Color.black);
		lblVer.setHorizontalAlignment(JLabel.CENTER);
		p.add(lblAppl,new GridBagConstraints(0,1,3,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,8,0,8),0,0));
		p.add(lblVer,new GridBagConstraints(0,2,3,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,8,16,8),0,0));
		JPanel fill = new JPanel();
		fill.setBackground(Color.white);
		p.add(fill,new GridBagConstraints(0,3,3,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		w.getContentPane().add(p);
		Dimension d = new Dimension(400,250);
		Rectangle r = new Rectangle (w.getToolkit().getScreenSize());
		int x = Math.max ((r.width - d.width) / 2 + r.x, 0);
		int y = Math.max ((r.height - d.height) / 2 + r.y, 0);
		w.setBounds (x, y-145, d.width, d.height);
		return w;
	}

	public String getTargetName()
	{
		// `myTarget` is null after `disconnect`, so this requires an active connection.
		return myTarget.getName();
	}
	
	public int getRoSlot()
	{
		// Precedence is `mySSL`, then `myRO`, then `connectRoSlot`. During `connect`, before
		// logon, it returns the slot being connected. After `disconnect` it returns -1, because
		// `connect` resets `connectRoSlot` in its finally block.
		int ret = connectRoSlot;
		if (null != myRO) ret = myRO.slot;
		if (null != mySSL) ret = mySSL.slot;
		return ret;
	}

    /**
     * Sends an init-card CCCP request with the card number and the key's modulus and exponent. A
     * return value of 0 means success. -1 and -2 have their own messages, and any other nonzero
     * value gets the generic one. On failure the message is also stored on the explorer tree panel
     * before it is thrown.
     */
    private void verifyCardReg(String cardNr,String pubKeyB,String pubKeyE) throws Exception
    {
    	tracer.trace("SQL: \ndelete from cardreg where cardnr = '" + cardNr +
        "' \ninsert into cardreg values ('" + cardNr + "', '" +
        pubKeyB + "','" + pubKeyE + "',null)");
        CccpRequest cccpReq = new CccpRequest(CccpAction.ACTION_INIT_CARD,commonData.raCode,commonData.raBranch);
        cccpReq.addUpdateValue("CardNr",cardNr);
        cccpReq.addUpdateValue("PubKeyB",pubKeyB);
        cccpReq.addUpdateValue("PubKeyE",pubKeyE);
        CccpResponse cccpResp = commonData.cccpDisp.send(cccpReq);
    	if (0 != cccpResp.getRetVal())
    	{
    		String msg = resSE.getString("msg_CardRegError");
    		if (-1 == cccpResp.getRetVal())
    		{
    			msg = resSE.getString("msg_CardRegNoMatch");
    		}
			else if (-2 == cccpResp.getRetVal())
			{
				msg = resSE.getString("msg_CardRegAlready");
			}
			mySe.getTreePanel().setLastExtCardError(msg);
			throw new CrsException(msg);
		}
    }

	/**
	 * Initializes PKCS#11, counts hardware reader slots and collects token info for each slot
	 * holding a card. A card whose token info cannot be read is traced and skipped. No reader at
	 * all disconnects and throws. The returned array may be empty.
	 */
	private static TokenInfo[] checkCardReaders() throws CrsException, Pkcs11Exception
	{
		initPkcs11();
		int foundReaders = 0;
		int foundCards   = 0;
		int[] slots = pkcs11.getSlotList (false);
		Vector v = new Vector(slots.length);
		for (int i = 0; i < slots.length; i++)
		{
			tracer.trace (Tracer.INFO, pkcs11.getSlotInfo (slots[i]).toString() );
			if (pkcs11.getSlotInfo(slots[i]).isHwSlot())
			{
				foundReaders++;
				if ( pkcs11.getSlotInfo(slots[i]).isTokenPresent() )
				{

					try
					{
						TokenInfo ti = pkcs11.getTokenInfo (slots[i]);
						tracer.trace(Tracer.INFO, ti.toString() );
						foundCards++;
						v.add(ti);
					}
					catch (Exception e)
					{
						tracer.trace(Tracer.INFO, e.getMessage());
					}
				}
			}
		}
		tracer.trace (Tracer.INFO, "Found " + foundReaders + 
                                   " readers with " + foundCards + " cards");
	    if (0 == foundReaders)
	    {
		disconnect();
	    	throw new CrsException(resSE.getString("msg_NoCardReader"));
	    }
		// The reader count is checked only when `readers` is set to a non-empty value.
		// `commonData.getInt` falls back to 2 in RA mode and 1 otherwise. For example, expecting 2
		// and finding 1 gives the one-reader warning, expecting 2 and finding 3 gives the count
		// warning, and expecting 1 and finding 1 gives none.
		boolean checkNrOfReaders = commonData.getString ("readers",""). length() > 0;
		if (checkNrOfReaders)
		{
			int expected = commonData.getInt ("readers", commonData.ra ? 2 : 1);
			if (1 == foundReaders && 1 != expected)
			{
				warn (resSE.getString("msg_OnlyOneCardReader"));
			}
			else if (expected != foundReaders)
			{
				warn (MessageFormat.format (
						resSE.getString("msg_CardReaderCountXX"), 
				    	new Object[] { new Integer (foundReaders), new Integer (expected) }
				)
				);
			}
		}
		return (TokenInfo[])v.toArray(new TokenInfo[v.size()]);
	}
	
	/**
	 * Shows a modal warning on the event thread and blocks the caller until it is closed;
	 * exceptions from `invokeAndWait` are ignored.
	 */
	private static void warn (final String msg)
	{
		Runnable r = new Runnable(){
			public void run()
			{
				JOptionPane.showMessageDialog(mySe, 
						MessageFormat.getTextComponent(msg),
											  DialogText.WARNING_TITLE,
											  JOptionPane.WARNING_MESSAGE);
			}
		};
		try 
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch(Exception e) {}
	}
}
