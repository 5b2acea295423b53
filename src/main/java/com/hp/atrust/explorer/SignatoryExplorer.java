/*
 * Builds the main window: a search panel and a tree panel side by side in a split pane, a status
 * bar below, and a menu bar whose items depend on flags in the shared CommonData singleton. The
 * constructor stores the frame in commonData and runs initialize, which loads the configured
 * custom tool actions before building the menu bar, because the Tools menu lists them. Public
 * methods such as cardInserted, cardRemoved, activate, setCardNumber and setCommStatus pass their
 * UI work to the Swing event thread; only cardInserted waits for it to finish and returns a
 * result. Background threads upload pending signed images and start external commands for custom
 * actions.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cmsUtil.CmsSearcher;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.VersionInfo;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.dialogs.panels.ATrustStatePanel;
import com.hp.atrust.dialogs.panels.ErrorPanel;
import com.hp.atrust.tools.Environment;
import com.hp.atrust.tools.ImageStore;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.ScannerWrapper;
import com.hp.atrust.tools.SignedImage;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Deprecation warnings are suppressed for calls such as show() and the Integer constructors used
 * below.
 */
@SuppressWarnings({ "deprecation", "serial" })
public class SignatoryExplorer extends JFrame {
	
	// Repaints the whole window each time it becomes active; initialize registers it as the last
	// step.
	class RepaintOnActivate extends WindowAdapter {
		public void windowActivated(WindowEvent e) {
			e.getWindow().repaint();
		}
	}
	

	// Gathers platform and connection details into a single information dialog, and shows it even
	// when parts of the data cannot be read.
	protected void showAbout() {
		Properties prop = System.getProperties();
		// Each entry is a property prefix that the loop replaces in place with "name version", or
		// with an empty string when the name property is missing; for example, "os" with os.name
		// "Linux" and os.version "5.4" becomes "Linux 5.4".
		Object[] sys = { "os", "java.vm", "java.runtime" };
		for (int i = 0; i < 3; ++i) {
			String n = prop.getProperty(sys[i] + ".name");
			if (null == n) 
				n = "";
			else {
				String v = prop.getProperty(sys[i] + ".version");
				if (null != v)
					n += " " + v;
			}
			sys[i] = n;
		}
		
		// The text starts as the configured library property, or "?" when that is unset, and is
		// replaced only if the PKCS11 instance reports its info; exceptions from getInstance or
		// getInfo are ignored.
		String p11Info = System.getProperty("com.hp.pkcs11.lib", "?");
		try {
			p11Info = Pkcs11.getInstance().getInfo().toString();
		}
		catch (Exception ex) {
			// too bad
		}
		
		// The RT line appends java.vm.info directly after the runtime name and version, with no
		// separator.
		Object[] sysDisplay = {
				"OS: " + sys[0],
				"VM: " + sys[1],
				"RT: " + sys[2] + prop.getProperty("java.vm.info"),
				"PKCS11: " + p11Info
		};

		// Both lines stay empty when commonData holds no CMS data, so the dialog then shows blank
		// rows.
		String cms = "";
		String ro = "";
		if (null != commonData.cms) {
			cms = "CMS: " + commonData.cms.version + " / " + commonData.cms.machine;
			// Only the flags that are set are listed; for example, raRO and privileged set with
			// rcRO clear gives "Login: RO Privileged".
			ro = "Login: " + (commonData.raRO ? "RO " : "") + (commonData.rcRO ? "RC " : "") + (commonData.privileged ? "Privileged" : "");
		}

		// JOptionPane shows each array element as its own row and expands the nested sysDisplay
		// array into further rows, so the two separators split the dialog into three sections.
		Object[] info = new Object[] { 
				VersionInfo.ABOUT_TEXT,
				new JSeparator(), 
				sysDisplay,
				new JSeparator(), 
				cms, 
				ro
		};

		// An empty icon is the fallback; if the image resource is missing, the ImageIcon
		// constructor fails on the null URL, the failure is caught, and the dialog still opens.
		ImageIcon icon = new ImageIcon();
		try {
			icon = new ImageIcon(getClass().getResource("/images/hp.gif"));
		}
		catch (Exception x) {
			// too bad
		}
		JOptionPane.showMessageDialog(this, info, resSE.getString("title_About"), JOptionPane.INFORMATION_MESSAGE, icon);
	}
	
	// Like the other menu actions here, it catches every Throwable and hands it to the tracer's
	// handleError, so no failure escapes into Swing's event dispatch.
	private Action viewAbout = new AbstractAction(resSE.getString("action_ViewAbout")) {
		public void actionPerformed(ActionEvent e) {
			try {
				showAbout();
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	// Opens help with a null context, while helpAction passes the search panel's current help
	// context.
	private Action viewHelpContents = new AbstractAction(resSE.getString("action_ViewContents")) {
		public void actionPerformed(ActionEvent e) {
			try {
				Browser.launch(SignatoryExplorer.this, null);
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	
	// Public field; the help page it opens depends on whatever getHelpContext(null) returns from
	// the search panel at click time.
	public CrsAction helpAction = new CrsAction(DialogText.BUTT_HELP, Icons.HELP) {
		public void actionPerformed(ActionEvent e) {
			try {
				Browser.launch(SignatoryExplorer.this, ivjSearchPanel.getHelpContext(null));
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	// A new CardViewer is created and started on each click; activate enables this action whether
	// or not a connection exists.
	protected CrsAction showCardAction = new CrsAction(resSE.getString("action_ShowCard"), Icons.STATUS) {
		public void actionPerformed(ActionEvent e) {
			try {
				new CardViewer().start();
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	
	// Sends each pending signed image in the local ImageStore to the server as an ARCHIVE_DOC
	// request and deletes it locally once the server accepts it; this runs on its own thread
	// because each send blocks.
	class UploadThread extends Thread {
		public UploadThread() {
			super("UploadThread");
		}

		public void run() {
			ImageStore imst = null;
			try {
				imst = new ImageStore();
				// The count is read before loadPending; it decides whether anything is sent at all
				// and is also the total shown in progress and summary messages.
				int cnt = imst.getPendingCount();
				imst.loadPending();
				if (0 < cnt) {
					String fmt = resSE.getString("msg_SendingDocumentXX");
					Integer num = new Integer(cnt);
					int success = 0;
					// cnt is reused as the 1-based number of the current document; the loop stops
					// when next() returns null, not when the earlier count is reached.
					for (cnt = 0;;) {
						SignedImage img = imst.next();
						if (null == img)
							break;
						try {
							cnt++;
							// The splash on the frame's layered pane shows progress, for example
							// document 2 of 5.
							Splash.show(getLayeredPane(), MessageFormat.format(fmt, new Object[] {
									new Integer(cnt), num }));
							CccpRequest req = new CccpRequest(CccpAction.ARCHIVE_DOC, commonData.raCode,
									commonData.raBranch);
							req.addUpdateValue(Common.ArcID, img.arcId);
							req.addUpdateValue(Common.LAST_DOC, "2");
							req.addUpdateValue(Common.BIN_DATA, img.image);
							CccpResponse res = commonData.cccpDisp.send(req);
							// A negative return value is treated as a failure; throwing here skips
							// the delete, so the image stays pending for a later upload.
							if (0 > res.getRetVal()) {
								String msg = resSE.getString("msg_ResendErrorXX");
								msg = MessageFormat.format(msg, new Object[] {
										img.arcId, res.getMessage() });
								throw new Exception(msg);
							}
							imst.delete(img);
							++success;

							Splash.hide();
						} catch (Exception exc) {
							commonData.tracer.traceError(exc);
							Splash.hide();
							JOptionPane.showMessageDialog(SignatoryExplorer.this, MessageFormat
									.getTextComponent(exc.getMessage()), DialogText.ERROR_TITLE,
									JOptionPane.ERROR_MESSAGE);
						}
					}
					String msg = MessageFormat.format(resSE.getString("msg_DocumentsSentXX"),
							new Object[] { new Integer(success), num });
					String title;
					int optType;
					// Severity follows the result: no document sent gives an error, all sent gives
					// a success message, and anything between gives a warning; for example, 3 of 5
					// sent gives a warning.
					if (0 == success) {
						title = DialogText.ERROR_TITLE;
						optType = JOptionPane.ERROR_MESSAGE;
					} else if (num.intValue() == success) {
						title = DialogText.SUCCESS_TITLE;
						optType = JOptionPane.INFORMATION_MESSAGE;
					} else {
						title = DialogText.WARNING_TITLE;
						optType = JOptionPane.WARNING_MESSAGE;
					}

					JOptionPane.showMessageDialog(SignatoryExplorer.this,
							MessageFormat.getTextComponent(msg), title, optType);
					// Returning here means the "nothing to send" message below appears only when
					// the pending count was zero.
					return;
				}
				String msg = resSE.getString("msg_NoDocumentToSend");
				String title = resSE.getString("title_Information");
				JOptionPane.showMessageDialog(SignatoryExplorer.this,
						MessageFormat.getTextComponent(msg), title, JOptionPane.INFORMATION_MESSAGE);

			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			} finally {
				// The store is closed on every path, including the early return and any error.
				if (null != imst)
					imst.close();
			}
		}
	}

	
	// Each invocation starts a new UploadThread, so the event thread is free again immediately.
	Action uploadImages = new AbstractAction(resSE.getString("action_Upload")) {
		public void actionPerformed(ActionEvent e) {
			new UploadThread().start();
		}
	};
	



	// Shows an ErrorPanel inside a StateDialog; activate enables this action with the connection
	// only when commonData.err is set.
	Action errorMsg = new AbstractAction(resSE.getString("action_ErrorMessage")) {
		public void actionPerformed(ActionEvent e) {
			try {
				
				ATrustStatePanel p = new ErrorPanel();
				StateDialog dlg = new StateDialog(SignatoryExplorer.this, p);
				dlg.show();
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	// The component fields below start as null; each getter creates its component on the first
	// call and returns the same instance after that.
	private JPanel ivjJFrameContentPane = null;

	private SearchPanel ivjSearchPanel = null;

	private TreePanel ivjTreePanel = null;

	private JSplitPane ivjJSplitPane1 = null;

	// Shared application state, held in a static field so that the action field initializers and
	// the static handleException can reach it.
	protected static CommonData commonData = CommonData.getInstance();

	
	// Stays null when no custom action is configured; createMenuBar and activate both check for
	// null before using it.
	protected CrsAction[] customActions = null;

	
	// When true, activate enables the custom actions even while disconnected.
	private boolean customActionDisconnected = false;

	private JPanel ivjStatusBar;


	private JLabel ivjRA;


	private JLabel ivjROCert;


	private JLabel ivjCCM;


	private JLabel ivjCardNumber;


	private JLabel ivjDateTime;


	// One border instance is shared by all status-bar labels: a lowered bevel with 2 pixels of
	// padding to the left and right.
	private Border toolbarBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(0, 2, 0, 2));
	

	// Places five labels in one row, from left to right: connection target, RA code, RO
	// certificate, card number and clock. Each has weightx 1.0, so extra width is shared equally,
	// and the clock is anchored east.
	private JPanel getStatusBar() {
		if (ivjStatusBar == null) {
			try {
				ivjStatusBar = new JPanel();
				ivjStatusBar.setName("StatusBar");
				ivjStatusBar.setLayout(new GridBagLayout());
				ivjStatusBar.add(getCCM(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				ivjStatusBar.add(getRA(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				ivjStatusBar.add(getROCert(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				ivjStatusBar.add(getCardNumber(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				ivjStatusBar.add(getDateTime(), new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjStatusBar;
	}


	// Package-private. The label starts with a single space so it keeps its height while empty;
	// setCardIcon treats text longer than one character as a shown card number.
	JLabel getCardNumber() {
		if (ivjCardNumber == null) {
			try {
				ivjCardNumber = new JLabel();
				ivjCardNumber.setName("CardNumber");
                ivjCardNumber.setBorder(toolbarBorder);
                ivjCardNumber.setText(" ");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCardNumber;
	}

	@SuppressWarnings("serial")
	private JLabel getDateTime() {
		if (ivjDateTime == null) {
			try {
				ivjDateTime = new JLabel();
				ivjDateTime.setName("DateTime");
                ivjDateTime.setBorder(toolbarBorder);
                ivjDateTime.setHorizontalAlignment(SwingConstants.RIGHT);

				// The Swing Timer fires every 2000 ms, so the label stays blank for up to two
				// seconds after creation. Weekday and month names follow the default locale.
				final SimpleDateFormat sd = new SimpleDateFormat("EEEE, d. MMMM yyyy HH:mm");
				Timer t = new Timer(2000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Swing Timer callbacks run on the event thread, so the label text can
							// be set directly here.
							ivjDateTime.setText(sd.format(new Date()));
						} catch (Throwable t) {
							commonData.tracer.traceError(t);
						}
					}
				});
				t.start();
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjDateTime;
	}


	// The RO certificate label; setROCert fills it, and a single space stands for empty.
	private JLabel getROCert() {
		if (ivjROCert == null) {
			try {
				ivjROCert = new JLabel();
				ivjROCert.setName("ROCert");
                ivjROCert.setBorder(toolbarBorder);
                ivjROCert.setText(" ");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjROCert;
	}

	// The RA label; activate fills it with raCode and raBranch joined by a dot.
	private JLabel getRA() {
		if (ivjRA == null) {
			try {
				ivjRA = new JLabel();
				ivjRA.setName("RA");
                ivjRA.setBorder(toolbarBorder);
                ivjRA.setText(" ");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjRA;
	}


	// Besides the label for the connection target, this getter stores the label's default font and
	// an italic copy of it; these are the only assignments of the fields that setCommStatus
	// switches between.
	private JLabel getCCM() {
		if (ivjCCM == null) {
			try {
				ivjCCM = new JLabel();
				ivjCCM.setName("CCM");
                ivjCCM.setBorder(toolbarBorder);
                
                normalFont = ivjCCM.getFont();
                italicFont = normalFont.deriveFont(Font.ITALIC);
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCCM;
	}


	/**
	 * The only constructor.
	 */
	public SignatoryExplorer() {
		// set reference in commonData
		commonData.explorer = this;
		// The frame reference is already in commonData when initialize builds the UI.
		initialize();
	}
	
	
	/**
	 * Perform actions in the signatory explorer after a card has been inserted.
	 * 
	 * @param cinCsn
	 *            The CIN of the inserted card.
	 * @param slot
	 *            The slot on which the card was inserted.
	 * @param extCardNr
	 *            Card number obtained from the external card, if known. 
	 * @param extCardType
	 *            Card type obtained from the external card, if known.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	public boolean cardInserted(final String cinCsn, final int slot, final String extCardNr, final int extCardType) {
		
		// to be returned from this method
		final boolean[] ret = new boolean[1];
		// invokeAndWait blocks the caller until the tree panel has handled the card, and the
		// one-element array carries the result out of the Runnable. If the wait fails, the
		// exception is traced and false, the array's default, is returned.
		try {
			
			// need to return a result synchronously
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run () {
					commonData.tracer.trace(Tracer.INFO, "SignatoryExplorer.cardInserted(): " + cinCsn + " in slot "
							+ slot);
					// Search actions stay disabled while a card is present; cardRemoved enables
					// them again.
					ivjSearchPanel.activateActions(false);
					
					// treePanel is the listener 
					ret[0] = ivjTreePanel.cardInserted(cinCsn, slot, extCardNr, extCardType);
					// Passing null makes setCardIcon show the generic card icon if a card number
					// is already displayed.
					setCardIcon(null);
				
				}
			});
		} catch (Exception x) {
			commonData.tracer.traceError(x);
		}

		return ret[0];

	}
	
	// Overload for a card known only by external type and number, without a CIN; otherwise the
	// same synchronous flow as the other overload.
	public boolean cardInserted(final int extCardType, final String extCardNr, final int slot) {
		final boolean[] ret = new boolean[1];
		try {
			
			// need to return a result synchronously
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run () {
					commonData.tracer.trace(Tracer.INFO, "SignatoryExplorer.cardInserted(): " + extCardNr + " (Type "
							+ extCardType + ") in slot " + slot);
					ivjSearchPanel.activateActions(false);
					
					// treePanel is the listener 
					ret[0] = ivjTreePanel.cardInserted(extCardType, extCardNr, slot);
					setCardIcon(null);
				
				}
			});
		} catch (Exception x) {
			commonData.tracer.traceError(x);
		}

		return ret[0];

	}


	// Unlike cardInserted, this returns at once; the card label is cleared, search actions are
	// enabled again and the tree panel is told about the removal later, on the event thread.
	public void cardRemoved() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				commonData.tracer.trace(Tracer.INFO, "SignatoryExplorer.cardRemoved()");
				setCardNumber(null, null);
				ivjSearchPanel.activateActions(true);
				ivjTreePanel.cardRemoved(true);
			}
		});
	}

	// Set only when the RA items of the Cards menu are built; otherwise it stays null.
	protected JMenuItem cardPickUpMenuItem = null;

	// Builds File, Signatories, Cards, an optional Tools menu and Help, using mostly the tree
	// panel's actions and choosing items by the ra, web, rc, imageResend, err and idlink settings.
	// Each mnemonic is the first character of a resource string, so a missing key throws
	// MissingResourceException and an empty value throws StringIndexOutOfBoundsException.
	private JMenuBar createMenuBar() {

		TreePanel p = getTreePanel();

		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu(resSE.getString("menu_File"));
		menu.setMnemonic(resSE.getString("mnemonic_menu_File").charAt(0));
		menu.add(connectCm).setMnemonic(resSE.getString("mnemonic_menuItem_File_ConnectAction").charAt(0));
		menu.add(disconnectCm).setMnemonic(
				resSE.getString("mnemonic_menuItem_File_DisconnectAction").charAt(0));
		menu.add(p.exitSignExplorerAction).setMnemonic(
				resSE.getString("mnemonic_menuItem_File_ExitAction").charAt(0));

		menuBar.add(menu);

		menu = new JMenu(resSE.getString("menu_Signatories"));
		menu.setMnemonic(resSE.getString("mnemonic_menu_Signatories").charAt(0));
		if (commonData.ra) {
			menu.add(p.orderCardAction)
					.setMnemonic(
							resSE.getString("mnemonic_menu_Signatories_OrderCardAction")
									.charAt(0));
			menu.add(p.initRegAction)
					.setMnemonic(
							resSE.getString("mnemonic_menu_Signatories_InitRegAction").charAt(0));
			if (commonData.web) {
				menu.add(p.initRegSrvAction)
						.setMnemonic(
								resSE.getString("mnemonic_menu_Signatories_InitRegSrvAction")
										.charAt(0));
			}
			menu.addSeparator();
		}
		menu.add(p.viewSignatoryAction).setMnemonic(
				resSE.getString("mnemonic_menu_Signatories_ViewAction").charAt(0));
		if (commonData.ra) {
			menu.add(p.modifySignatoryAction).setMnemonic(
					resSE.getString("mnemonic_menu_Signatories_ModifyAction").charAt(0));
		}
		
		
		menuBar.add(menu);

		menu = new JMenu(resSE.getString("menu_Cards"));
		menu.setMnemonic(resSE.getString("mnemonic_menu_Cards").charAt(0));
		menu.add(p.viewCardAction).setMnemonic(
				resSE.getString("mnemonic_menu_Cards_ViewAction").charAt(0));
		if (commonData.ra) {
			menu.add(p.modifyCardAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_ModifyAction").charAt(0));
			menu.add(p.cancelOfServiceAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_CancellationAction").charAt(0));
			menu.add(p.addCardAction)
					.setMnemonic(
							resSE.getString("mnemonic_menu_Cards_AddAction").charAt(0));
			menu.add(p.replaceMenu)
					.setMnemonic(
							resSE.getString("mnemonic_menu_Cards_Replace").charAt(0));

			cardPickUpMenuItem = menu.add(p.cardPickUpAction);
			cardPickUpMenuItem.setMnemonic(resSE.getString(
					"mnemonic_menu_Cards_PickUpAction").charAt(0));
			menu.add(p.imageRevocationAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_ImagesForRevocationAction").charAt(0));
			// These actions also receive the menu item that shows them, through addMenuItem.
			p.scanRegAction.addMenuItem(menu.add(p.scanRegAction));
			// Rescanning needs imageResend of at least 2, while uploading needs only more than 0;
			// for example, a value of 1 adds Upload to Tools but no Rescan item.
			if (commonData.imageResend >= 2) {
				menu.add(p.rescanImageAction).setMnemonic(
						resSE.getString("mnemonic_menu_Cards_RescanAction").charAt(0));
			}

			JMenuItem sigPin = menu.add(p.changeSigPINAction);
			sigPin.setMnemonic(resSE.getString("mnemonic_menu_Cards_ChangeSigPINAction").charAt(0));
			p.changeSigPINAction.addMenuItem(sigPin);
			JMenuItem encPin = menu.add(p.changeEncPINAction);
			encPin.setMnemonic(resSE.getString("mnemonic_menu_Cards_ChangeEncPINAction").charAt(0));
			p.changeEncPINAction.addMenuItem(encPin);

			p.initializeSigPINAction
					.addMenuItem(menu.add(p.initializeSigPINAction));
			p.reInitializeSigPINAction.addMenuItem(menu
					.add(p.reInitializeSigPINAction));

		}
		// This item is added without a mnemonic, outside the ra block, whenever the idlink setting
		// is true.
		if (commonData.getBool("idlink", false))
			menu.add(p.idlinkAction);
		// The reprint, PUK and print-form items from here on appear for every user, whatever the
		// ra flag.
		menu.addSeparator();
		menu.add(p.reprintPinsAction).setMnemonic(
				resSE.getString("mnemonic_menu_Cards_ReprintPinsAction").charAt(0));
		menu.add(p.reprintPuksPwAction).setMnemonic(
				resSE.getString("mnemonic_menu_Cards_ReprintPuksAction").charAt(0));
		menu.add(p.getPukAction).setMnemonic(
				resSE.getString("mnemonic_menu_Cards_GetPukAction").charAt(0));
		menu.add(p.printFormAction).setMnemonic(
				resSE.getString("mnemonic_menu_Cards_PrintFormAction").charAt(0));

		if (commonData.rc) {
			menu.addSeparator();
			menu.add(p.revokeCertsAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_RevokeCertsAction").charAt(0));
			menu.add(p.suspendCertsAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_SuspendCertsAction").charAt(0));
			menu.add(p.reinstateCertsAction).setMnemonic(
					resSE.getString("mnemonic_menu_Cards_ReinstateCertsAction").charAt(0));
		}
		
		menuBar.add(menu);

		// The Tools menu is created only when at least one of its three inner checks will add an
		// item.
		if ((commonData.ra && commonData.imageResend > 0) || commonData.err || null != customActions) {
			menu = new JMenu(resSE.getString("menu_Tools"));
			menu.setMnemonic(resSE.getString("mnemonic_menu_Tools").charAt(0));

			if (commonData.ra && commonData.imageResend > 0) {
				menu.add(uploadImages).setMnemonic(
						resSE.getString("mnemonic_menuItem_Tools_UploadAction").charAt(0));
			}
			if (commonData.err) {
				menu.add(errorMsg).setMnemonic(resSE.getString("mnemonic_menuItem_Tools_ErrorMessage").charAt(0));
			}
			if (null != customActions) {
				// A separator appears only when a built-in tool precedes the custom actions.
				if (menu.getItemCount() > 0) {
					menu.addSeparator();
				}
				for (int i = 0; i < customActions.length; i++)
					menu.add(customActions[i]);
			}
			menuBar.add(menu);
		}

		menu = new JMenu(resSE.getString("menu_Help"));
		menu.setMnemonic(resSE.getString("mnemonic_menu_Help").charAt(0));
		menu.add(viewHelpContents).setMnemonic(
				resSE.getString("mnemonic_menu_Help_ViewContents").charAt(0));
		menu.addSeparator();
		menu.add(viewAbout).setMnemonic(
				resSE.getString("mnemonic_menu_Help_ViewAbout").charAt(0));
		
		menuBar.add(menu);

		return menuBar;
	}

	// The content pane holds the split pane in its centre and the status bar at its south edge.
	private JPanel getJFrameContentPane() {
		if (ivjJFrameContentPane == null) {
			try {
				ivjJFrameContentPane = new JPanel();
				ivjJFrameContentPane.setName("JFrameContentPane");
				ivjJFrameContentPane.setLayout(new BorderLayout());
				ivjJFrameContentPane.add(getJSplitPane1(), "Center");
				ivjJFrameContentPane.add(getStatusBar(), "South");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJFrameContentPane;
	}

	// Reads three configuration nodes that share keys: custom.name, custom.icon and
	// custom.command. Keys are sorted by a TreeSet, so the menu order is the keys' string order;
	// for example, "10" comes before "2". With no names it returns early and customActions stays
	// null.
	void loadCustomActions() {
		final Environment names = commonData.getNode("custom.name", true);
		Environment icons = commonData.getNode("custom.icon", true);
		Environment cmds = commonData.getNode("custom.command", true);

		if (0 == names.size())
			return;

		customActionDisconnected = commonData.getBool("custom.disconnected", false);

		// One action is created per name key; the icon and command are looked up with the same key
		// and may be absent.
		customActions = new CrsAction[names.size()];
		TreeSet tset = new TreeSet(names.keySet());
		Iterator keysIt = tset.iterator();
		for (int i = 0; keysIt.hasNext();) {
			String key = (String) keysIt.next();
			Icon icon = null;
			try {
				String iconFile = icons.getString(key, null);
				// The icon is first looked up on the classpath under /images/toolbar, and only if
				// that fails is the value treated as a file path.
				URL iconUrl = SignatoryExplorer.class.getResource("/images/toolbar/" + iconFile);
				if (null != iconUrl) {
					icon = new ImageIcon(iconUrl);
				} else if (null != iconFile)
					icon = new ImageIcon(iconFile);
			} catch (Throwable t) {
				// Failing to load a custom icon is no problem
				commonData.tracer.traceError(t);
			}
			customActions[i] = new CrsAction(names.getString(key, null), icon) {
				public void actionPerformed(ActionEvent e) {
					doCustomAction(this);
				}
			};
			// The command line is stored in the action under "ToolbarCommand", where
			// doCustomAction reads it back.
			customActions[i].putValue("ToolbarCommand", cmds.getString(key, null));
			++i;
		}
	}

	// Starts the stored command and returns without waiting for it; errors from starting it are
	// passed to handleError.
	void doCustomAction(CrsAction a) {
		commonData.tracer.trace(Tracer.INFO, "Running Custom Action: " + a.getValue("ToolbarCommand"));
		try {
			Runtime r = Runtime.getRuntime();
			// Runtime.exec(String) splits the command at whitespace without shell quoting, so a
			// path that contains spaces becomes several arguments.
			final Process p = r.exec((String) a.getValue("ToolbarCommand"));
			// Each launch adds its own hook, so processes still running at exit are destroyed;
			// the hook is removed again once the process has ended.
			final Thread hook = new Thread("Shutdown") {
				public void run() {
					p.destroy();
				}
			};
			r.addShutdownHook(hook);
			// The child's standard input is closed at once, and both output streams are passed to
			// ScannerWrapper.drain.
			p.getOutputStream().close();
			ScannerWrapper.drain(p.getInputStream());
			ScannerWrapper.drain(p.getErrorStream());
			// The watcher is a daemon thread, so it never keeps the JVM alive, and it removes the
			// hook once the process has ended, so hooks do not build up over many launches.
			Thread w = new Thread("CustomActionWatcher") {
				public void run() {
					try {
						p.waitFor();
						Runtime.getRuntime().removeShutdownHook(hook);
					} catch (Throwable t) {
						commonData.tracer.traceError(t);
					}
				}
			};
			w.setDaemon(true);
			w.start();
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}

	}

	// The split pane's left side is the search panel and its right side is the tree panel.
	private JSplitPane getJSplitPane1() {
		if (ivjJSplitPane1 == null) {
			try {
				ivjJSplitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getSearchPanel(),
						getTreePanel());
				ivjJSplitPane1.setName("JSplitPane1");
				// A negative divider location tells JSplitPane to place the divider from the
				// components' preferred sizes.
				ivjJSplitPane1.setDividerLocation(-1);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJSplitPane1;
	}

	/**
	 * Return the SearchPanel
	 * 
	 * @return SearchPanel
	 */
	public SearchPanel getSearchPanel() {
		// Public, lazily created; cardInserted and activate use the field directly, so they rely
		// on this getter having run during initialize.
		if (ivjSearchPanel == null) {
			try {
				ivjSearchPanel = new SearchPanel();
				ivjSearchPanel.setName("SearchPanel");
			} catch (Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSearchPanel;
	}

	/**
	 * Return the TreePanel
	 * 
	 * @return TreePanel
	 */
	public TreePanel getTreePanel() {
		if (ivjTreePanel == null) {
			try {
				ivjTreePanel = new TreePanel();
				ivjTreePanel.setName("TreePanel");
				// The tree panel receives a reference back to this frame.
				ivjTreePanel.setRootFrame(this);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjTreePanel;
	}

	// Every lazy getter passes construction failures here; they are only traced, so the getter may
	// return null or a partly set-up component.
	private static void handleException(Throwable exception) {
		CommonData.getInstance().tracer.traceError(exception);
	}

	// Custom actions must be loaded before createMenuBar, because the Tools menu reads
	// customActions. The steps after the try still run if building the content pane failed.
	// EXIT_ON_CLOSE ends the JVM when the window closes, which runs the shutdown hooks added by
	// doCustomAction.
	private void initialize() {
		try {
			setName("SignatoryExplorer");
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// On the first call, show replaces this 500 by 500 size with the preferred size.
			setSize(500, 500);
			setTitle();
			loadCustomActions();
			setContentPane(getJFrameContentPane());

            fixUI();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
		setJMenuBar(createMenuBar());
		// The tree panel is registered for signatory changes, and setSelected(null) starts it with
		// nothing selected.
		CmsSearcher.addChangeSignatoriesListener(getTreePanel());
		ivjTreePanel.setSelected(null);
		addWindowListener(new SignatoryExplorer.RepaintOnActivate());
	}

	// commonData.notice is appended directly after the version, with no separator.
	private void setTitle() {
		setTitle("Card Registration System " + VersionInfo.getDisplayVersion() + commonData.notice);
	}


	// On the first call only, sizes the frame to its preferred size and centres it on the screen.
	// addNotify runs first so the preferred size is computed with a native peer. For example, a
	// 1920 by 1080 screen and an 800 by 600 frame give x 560 and y 240; Math.max keeps a frame
	// larger than the screen at 0.
	public void show() {
		if (!placedAndSized) {
		    if (!isDisplayable()) {
		        addNotify();
		    }

				Dimension d = getPreferredSize();
				Rectangle r = new Rectangle(getToolkit().getScreenSize());
				int x = Math.max((r.width - d.width) / 2 + r.x, 0);
				int y = Math.max((r.height - d.height) / 2 + r.y, 0);
				setBounds(x, y, d.width, d.height);
			
			// Later calls keep whatever bounds the frame has by then.
			placedAndSized = true;
		}

		super.show();
	}

	/**
	 * Shows the frame while it is hidden.
	 * 
	 */
	public void showHidden() {
		// zero-sized, outside the screen and behind other windows
		Rectangle r = new Rectangle(getToolkit().getScreenSize());
		// For example, a 1920 by 1080 screen places the frame at 1920, 540. placedAndSized is left
		// unchanged, so a later show() still sizes and centres the frame.
		setBounds(r.width, r.height / 2, 0, 0);
		super.show();
		toBack();
	}

	
	// called from initialize()
    private void fixUI() {
        // Default disabled color for text fields and combo boxes
        UIDefaults table = UIManager.getDefaults();
        // putDefaults changes the shared look-and-feel table, so the "textText" colour applies to
        // every text field and combo box in the application.
        Color textColor = UIManager.getColor("textText");
        
        Object[] defaults = {
            "TextField.inactiveForeground", textColor,
            "ComboBox.disabledForeground", textColor
        };
        table.putDefaults(defaults);		
    }
    
	/**
	 * Connect to the CMS 
	 */	
	private Action connectCm = new AbstractAction(resSE.getString("action_Connect")) {
		
		// Connecting runs on a new thread. The action disables itself first so repeated clicks
		// cannot start parallel connects, and only activate enables it again.
		public void actionPerformed(ActionEvent e) {
			Thread t = new Thread("ConnectThread") {
				public void run() { doAction(); }
			};
			setEnabled(false);
			t.start();
		}
		
		void doAction() {
			try {
				// The RO-card-removed flag and the RO label are cleared before connecting, so a
				// message from an earlier removal is not shown.
				roCardRemoved = false;
				setROCert("");
				Crs.getInstance().init(true, true, false);

			} catch (Throwable t) {
				commonData.tracer.traceError(t);
				final String msg = t.getMessage();
				Runnable r = new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(SignatoryExplorer.this,
								MessageFormat.getTextComponent(msg), DialogText.ERROR_TITLE,
								JOptionPane.ERROR_MESSAGE);
					}

				};
				try {
					// The error dialog is shown on the event thread, and this worker waits until
					// it is closed; failures of that wait are ignored.
					SwingUtilities.invokeAndWait(r);
				}
				
				catch (Exception x) {
				}
			}
		}
	};

	// Unlike connecting, disconnecting runs directly on the event thread.
	private Action disconnectCm = new AbstractAction(resSE.getString("action_Disconnect")) {
		public void actionPerformed(ActionEvent e) {
			try {
				Crs.getInstance();
				Crs.disconnect();
			} catch (Throwable t) {
				commonData.tracer.handleError(t);
			}
		}
	};

	// Updates the whole UI for the connected state (act true) or the disconnected state, on the
	// event thread. When connected, it shows the target name and the CN of the SSL certificate, or
	// "Registration Officer" when there is no certificate. When disconnected, it shows the stop
	// icon and clears the card through setCardNumber and cardRemoved, which queue further
	// runnables.
	public void activate(final boolean act) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setTitle();
				
				String ro = null;
				String target = null;
				ImageIcon ico = null;
				if (act) {
					Crs crs = Crs.getInstance();
					target = crs.getTargetName();
					if (null != crs.getSSLCertificate()) {
						ro = ConnectDialog.extractCN(crs.getSSLCertificate());
					} else {
						ro = "Registration Officer";
					}
					
				} else {
					target = resSE.getString("msg_NotConnected");
					// The flag is used once: its message is shown and the flag is cleared.
					if (roCardRemoved) {
						ro = resSE.getString("msg_ROCardRemoved");
						roCardRemoved = false;
					} else {
						ro = "";
					}
					ico = Icons.STOP;
					setCardNumber(null, null);
					cardRemoved();
				}
				getRA().setText(commonData.raCode + "." + commonData.raBranch);
				getCCM().setText(target);
				getCCM().setIcon(ico);
				setROCert(ro);
				
				connectCm.setEnabled(!act);
				disconnectCm.setEnabled(act);
				getSearchPanel().activate(act);
				getTreePanel().activate(act);
				
				// Upload and error actions change state only when their feature is on; otherwise
				// their enabled state is left as it was.
				if (commonData.imageResend > 0)
					uploadImages.setEnabled(act);
				if (commonData.err)
					errorMsg.setEnabled(act);
				
				showCardAction.setEnabled(true);
				
				// custom actions may be enabled yet
				if (null != customActions) {
					for (int i = 0; i < customActions.length; i++)
						customActions[i].setEnabled(customActionDisconnected || act);
				}
				
				// need global default button (Wizard concept)
				if (act) {
					// Making the search button the root pane's default button lets Enter start a
					// search from anywhere in the frame.
					getRootPane().setDefaultButton(ivjSearchPanel.ivjSearchButton);
					ivjSearchPanel.ivjSearchButton.requestFocus();
				}

			}
	    });
		
	}
	

	

	/**
	 * Shows the card number with the given icon, or clears the label.
	 * 
	 * @param s
	 *            the card number, or null or empty to clear
	 * @param ico
	 *            the icon shown with the card number
	 */
	
	public void setCardNumber(final String s, final Icon ico) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Null and empty both clear the label; the single space keeps its height.
				if (null == s || 0 == s.length()) {
					
					getCardNumber().setIcon(null);
					getCardNumber().setText(" ");
				} else {
					
					getCardNumber().setIcon(ico);
					getCardNumber().setText(s);
				}
			}
		});
	}

	/**
	 * Updates the icon of the card number label, only.
	 */
	
	public void setCardIcon(final Icon ico) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				// A null icon with text longer than the one-space placeholder shows Icons.CARD.
				// For example, text "1234" with null gives the card icon, while text " " with null
				// removes the icon.
				if (null == ico && null != getCardNumber().getText() && getCardNumber().getText().length() > 1) {
					getCardNumber().setIcon(Icons.CARD);
				}
				else {
					getCardNumber().setIcon(ico);
				}
			}
		});
	}

	private void setROCert(final String s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Null or empty text becomes a single space, matching the placeholder used when
				// the label was created.
				if (null == s || 0 == s.length()) {
					getROCert().setText(" ");
				} else {
					getROCert().setText(s);
				}
			}
		});
	}

	public void setCommStatus(final boolean b) {
		Runnable r = new Runnable() {
			public void run() {
				// True shows the connection label in italics and false in the normal font; both
				// fonts come from getCCM.
				if (b)
	                getCCM().setFont(italicFont);
	            else
	                getCCM().setFont(normalFont);
			}
		};
		SwingUtilities.invokeLater(r);
	}

	// Static, so the "crs" bundle is loaded when the class is initialized, before any instance
	// field initializer reads action names from it.
	private static ResourceBundle resSE = ResourceBundle
			.getBundle("crs");

	// False until the first show() has sized and centred the frame.
	private boolean placedAndSized;
    private Font normalFont;
    private Font italicFont;
	// Read and cleared by activate(false) and by the connect action.
	private boolean roCardRemoved = false;

	/**
	 * Sets the roCardRemoved flag.
	 * It is reset when the RO connects again.  
	 * 
	 */
	public void setRoCardRemoved(boolean b) {
		// Takes effect the next time activate(false) runs, which then shows the RO-card-removed
		// message.
		roCardRemoved = b;
	}

}
