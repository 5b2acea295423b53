/*
 * A panel that shows a signature and card record in labelled fields, scans document images for it,
 * has them signed and sends one archive request per image through CmsUpdater. A static factory
 * merges the two key maps, builds the panel and binds each key to a widget in mapFields; it also
 * sets scanAction and lastDoc. scan() fills images and scannedOk, and getImageCount and readFields
 * report on them. signAndSend signs the images, builds the request maps in params and, after
 * CmsUpdater, either drops the images or stores them locally. sendDummy sends placeholder requests
 * without scanning.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.commonRes.ImageName;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.ImageSigner;
import com.hp.atrust.tools.ImageStore;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.ScannerWrapper;
import com.hp.atrust.tools.SignedImage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ScanPanel extends ATrustStatePanel {
	
	/**
	 * Every label and message comes from the "crs" bundle, which is loaded once when the class is
	 * initialized, so a missing bundle makes class loading fail.
	 */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

	/**
	 * The panel must already sit in a root pane, or getRootPane returns null and the first line
	 * fails. Both flags are reset before scanning, so a failed scan leaves scannedOk false.
	 * Scanner exceptions go to the tracer and are not rethrown.
	 */
	public void scan(String scanTarget) throws Exception {
		JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
		scannedOk = false;
		imagesModified = true;
		Splash.show(layeredPane, resSE.getString("msg_RAScanning"));
		try {
			ScannerWrapper scanner = new ScannerWrapper();
			// CIN and CSN for the scan are read from the inherited newKeyValues map.
			images = scanner.scanImages((String)newKeyValues.get(Sig.CIN), (String)newKeyValues.get(Card.CSN), scanTarget);
			// An empty result counts as a failed scan: with 0 images scannedOk stays false, so
			// getImageCount and readFields both throw.
			if (0 != images.length) {
				scannedOk = true;
			}
		} catch (Exception e) {
			commonData.tracer.handleError(e);
		} finally {
			// Hiding the splash in finally removes it even when the scanner throws.
			Splash.hide();
		}
	}
	
	/**
	 * Gives the image count only after a scan that returned at least one image; otherwise it
	 * throws with the "no images scanned" message.
	 */
	public int getImageCount() throws FieldException {
		if (scannedOk) {
			return images.length;
		} else {
			throw new FieldException(resSE.getString("msg_NoImagesScanned"));
		}
	}
	
	/**
	 * Returns true from a successful scan until the success runner in signAndSend clears
	 * imagesModified, and false when nothing new is waiting. It throws under the same rule as
	 * getImageCount.
	 */
	public boolean readFields() throws FieldException {
		if (scannedOk) {
			return imagesModified;
		} else {
			throw new FieldException(resSE.getString("msg_NoImagesScanned"));
		}
	}

	/**
	 * Signing runs first, and ImageSigner then calls postSignRunner. That runner builds the
	 * per-image requests and passes allSuccessedRunner to CmsUpdater.updateCms in its runner
	 * array. When images is null, for example after an earlier send, nothing is signed and only
	 * updater is queued.
	 */
	public void signAndSend(Runnable updater) {
		JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
		Runnable postSignRunner = new Runnable() {
			Runnable allSuccessedRunner = new Runnable() {
				public void run() {
					// Clearing the flag makes readFields report that nothing is pending.
					imagesModified = false;
					// In upload mode the image bytes already went out as BIN_DATA, so the images
					// are simply dropped. Otherwise each image is stored locally with its archive
					// id.
					if (getImageUpload()) {
						images = null;
						SwingUtilities.invokeLater(updater);
					} else {
						ImageStore imst = null;
						try {
							imst = new ImageStore();
							// params was sized to images.length in postSignRunner, so index i
							// names the same document in both arrays. This code never puts ArcID
							// into params, so each id is only what the map holds after updateCms
							// has used it.
							for (int i = 0; i < params.length; i++) {
								images[i].arcId = (String)params[i].get(Common.ArcID);
								imst.store(images[i]);
							}
							// images is cleared and updater queued only after every store
							// succeeds. If a store throws, the images stay, the error goes to the
							// tracer and updater is not run.
							images = null;
							SwingUtilities.invokeLater(updater);
						} catch (Throwable t) {
							commonData.tracer.handleError(t);
						} finally {
							// The store is closed in finally even when storing fails part way.
							if (null != imst) {
								imst.close();
							}
						}
					}
				}
			};

			public void run() {
				// The certificate serial and sign time come from the first image. That sign time
				// is also written as TIME for every request, so all documents in one send share
				// it.
				commonData.roCertSerialNr = images[0].certSerialNr;
				commonData.signTime = images[0].signTime;
				// actions, params and msgs are parallel arrays with one entry per image, as
				// updateCms receives them.
				String[] actions = new String[images.length];
				params = new Map[images.length];
				String[] msgs = new String[images.length];
				String msgSendingDocument = resSE.getString("msg_SendingDocumentX");
				for (int i = 0; i < actions.length; i++) {
					actions[i] = getCccpAction();
					params[i] = new HashMap();
					params[i].put(Sig.CIN, images[i].cin);
					params[i].put(Card.CSN, images[i].csn);
					params[i].put(Common.DOC_TYPE, images[i].type);
					if (getImageUpload()) {
						// Image bytes are sent only in upload mode; the PKCS7 signature below is
						// always sent.
						params[i].put(Common.BIN_DATA, images[i].image);
					}
					params[i].put(Common.PKCS7_DATA, images[i].signature);
					params[i].put(Common.FORMAT, images[i].format);
					params[i].put(Common.RO_CERT_SER_NR, images[i].certSerialNr);
					params[i].put(Common.TIME, commonData.signTime);
					// Only the last request carries lastDoc, and the earlier ones get "0". For
					// example, three images on a revoke panel (lastDoc "2") give "0", "0", "2".
					params[i].put(Common.LAST_DOC, (actions.length == i + 1) ? lastDoc : "0");
					params[i].put(Common.TX_TYPE, scanAction);
					// The message template is filled with the display name of the image type,
					// which is upper-cased first.
					msgs[i] = MessageFormat.format(msgSendingDocument, new Object[]{ImageName.name(images[i].type.toUpperCase())});
				}
				// The completion message is passed only when scanAction is the "REVOKE" set by
				// stateRevoke; pick-up panels pass null.
				CmsUpdater.updateCms(layeredPane,
									 actions,
									 params,
									 msgs,
									 (("REVOKE" == scanAction) ? resSE.getString("msg_ImagesSignedAndSent") : null),
									 new Runnable[] {allSuccessedRunner},
									 null,
									 false);
			}
		};
		if (null != images) {
			ImageSigner.signImages(layeredPane, images, postSignRunner);
		} else {
			SwingUtilities.invokeLater(updater);
		}
	}
	
	/**
	 * Sends one placeholder request per entry of imageType, with no scan or signature and no PKCS7
	 * or binary data. CIN and CSN come from newKeyValues, and the certificate serial comes from
	 * the logon. Every request has LAST_DOC "1" whatever its position or the panel's lastDoc.
	 * updater goes straight in as the runner, so nothing is stored, and params is overwritten.
	 */
	public void sendDummy(String[] imageType, Runnable updater) {
		JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
		int len = imageType.length;
		String[] actions = new String[len];
		params = new Map[len];
		String[] msgs = new String[len];
		String msgSendingDocument = resSE.getString("msg_SendingDummyDocumentX");
		for (int i = 0; i < len; i++) {
			actions[i] = getCccpAction();
			params[i] = new HashMap();
			params[i].put(Sig.CIN, newKeyValues.get(Sig.CIN));
			params[i].put(Card.CSN, newKeyValues.get(Card.CSN));
			params[i].put(Common.DOC_TYPE, imageType[i]);
			params[i].put(Common.FORMAT, "?");
			params[i].put(Common.RO_CERT_SER_NR, commonData.logonROCertSerialNr);
			// The pattern gives an eight-digit date, a space and a 24-hour time. Each request
			// takes the time at its own pass through the loop, so times can differ within one
			// call.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			params[i].put(Common.TIME, dateFormat.format(new Date()));
			params[i].put(Common.LAST_DOC, "1");
			params[i].put(Common.TX_TYPE, scanAction);
			msgs[i] = MessageFormat.format(msgSendingDocument, new Object[]{ImageName.name(imageType[i].toUpperCase())});
		}
		CmsUpdater.updateCms(layeredPane,
							 actions,
							 params,
							 msgs,
							 (("REVOKE" == scanAction) ? resSE.getString("msg_ImagesSignedAndSent") : null),
							 new Runnable[] {updater},
							 null,
							 false);
	}

// <PERSONAL_INFO_PANEL>
	CommonData commonData = CommonData.getInstance();
	
	private JLabel cinLabel = new JLabel(resSE.getString("label_Cin"));
	private LimitedField cinField = new LimitedField(12, LimitedField.NUMBER);
	
	private JLabel nameLabel = new JLabel(resSE.getString("label_Name"));
	private LimitedField nameField = new LimitedField(256, LimitedField.UNLIMITED);
	
	private JLabel mailLabel = new JLabel(resSE.getString("label_MailAddress"));
	private LimitedField mailField = new LimitedField(256, LimitedField.UNLIMITED);
	
	private JLabel birthLabel = new JLabel(resSE.getString("label_DateOfBirth"));
	private DateField birthField = new DateField();
	
	private JLabel placeLabel = new JLabel(resSE.getString("label_PlaceOfBirth"));
	private LimitedField placeField = new LimitedField(128, LimitedField.UNLIMITED);
	
	private JLabel pseudoLabel = new JLabel(resSE.getString("label_Pseudonym"));
	private LimitedField pseudoField = new LimitedField(53, LimitedField.UNLIMITED);
	
	private JLabel emailLabel = new JLabel(resSE.getString("label_EmailAddress"));
	private LimitedField emailField = new LimitedField(128);

	/**
	 * The instance initializer adds widgets in label and field pairs, one pair per DialogLayout
	 * row. Field initializers run in declaration order, so the labels and fields must be declared
	 * above this panel or they would be added as null.
	 */
	private JPanel persInfoPanel = new JPanel(new DialogLayout()) {
		{
							  setBorder(new CompoundBorder(
								  new TitledBorder(new EtchedBorder(),
									  resSE.getString("title_PersonalInformation")),
								  new EmptyBorder(8, 8, 8, 8)));
							  add(cinLabel);
							  add(cinField);
							  add(nameLabel);
							  add(nameField);
							  add(mailLabel);
							  add(mailField);
							  add(birthLabel);
							  add(birthField);
							  add(placeLabel);
							  add(placeField);
							  add(pseudoLabel);
							  add(pseudoField);
							  add(emailLabel);
							  add(emailField);
						  }
	};
// </PERSONAL_INFO_PANEL>

// <CARD_CERT_INFO_PANEL>
	private JLabel csnLabel = new JLabel(resSE.getString("label_CardSeqNr"));
	private LimitedField csnField = new LimitedField(4);
	
	private JLabel signCertSerLabel = new JLabel(resSE.getString("label_SignCertSerNr"));
	private LimitedField signCertSerField = new LimitedField(12, LimitedField.NUMBER);
	
	private JLabel encrCertSerLabel = new JLabel(resSE.getString("label_EncrCertSerNr"));
	private LimitedField encrCertSerField = new LimitedField(12, LimitedField.NUMBER);
	
	private JLabel monetaryAndCurrencyLabel = new JLabel(resSE.getString("label_MonetaryLimit"));
	private LimitedField monetaryAndCurrencyField = new LimitedField(32);
	
	private MyCheckBox publishCheckBox = new MyCheckBox(resSE.getString("label_PublishInDirectory"));

	private MyCheckBox inclDoBCheckBox = new MyCheckBox(resSE.getString("label_IncludeDateOfBirth"));
	
	private JLabel productLabel = new JLabel(resSE.getString("label_Product"));
	/**
	 * commonData is declared earlier in the class, so it is set when this initializer reads
	 * commonData.product; declared lower, it would still be null here.
	 */
	private ComboField productCombo = new ComboField(commonData.product);
	
	private JLabel raLabel = new JLabel(resSE.getString("label_RaCodeBranch"));
	private LimitedField raCodeField = new LimitedField(5, LimitedField.NUMBER);
	private LimitedField raBranchField = new LimitedField(4, LimitedField.NUMBER);
	
	/**
	 * The RA code and branch fields share one dialog row, with a 4-pixel strut between them.
	 */
	private Box raPanel = new Box(BoxLayout.X_AXIS) {
							  {
								  setName("RABox");
								  add(raCodeField);
								  add(Box.createHorizontalStrut(4));
								  add(raBranchField);
							  }
	};
	
	/**
	 * Labelled values go in pairs, while each check box is added alone and carries its own text.
	 */
	private JPanel cardCertInfoPanel = new JPanel(new DialogLayout()) {
		{
			setBorder(new CompoundBorder(
				new TitledBorder(new EtchedBorder(),
					resSE.getString("label_CardCertificateInformation")),
				new EmptyBorder(8, 8, 8, 8)));
			add(csnLabel);
			add(csnField);
																					
			add(monetaryAndCurrencyLabel);
			add(monetaryAndCurrencyField);
																							
			add(productLabel);
			add(productCombo);
																							
			add(publishCheckBox);
																					
			add(inclDoBCheckBox);
																							
			add(raLabel);
			add(raPanel);
		}
	};
	
// <BILLING_INFO_PANEL>
	private JLabel bankCodeLabel = new JLabel(resSE.getString("label_BankCode"));
	private LimitedField bankCodeField = new LimitedField(5);

	private JLabel cardFeeLabel =  new JLabel(resSE.getString("label_CardFee"));
	private ComboField cardFeeCombo = new ComboField(commonData.cardFee);
	
	private JLabel annualFeeLabel =  new JLabel(resSE.getString("label_AnnualFee"));
	private ComboField annualFeeCombo = new ComboField(commonData.annualFee);

	private JLabel accountNrLabel = new JLabel(resSE.getString("label_AccountNr"));
	private LimitedField accountNrField = new LimitedField(11, LimitedField.NUMBER, null);

	private JLabel ibanLabel = new JLabel(resSE.getString("label_IBAN"));
	private LimitedField ibanField = new LimitedField(31);

	private JLabel bicLabel = new JLabel(resSE.getString("label_BIC"));
	private LimitedField bicField = new LimitedField(19);
	
	private JLabel accountInfoLabel = new JLabel(resSE.getString("label_AccountInfo"));
	private LimitedField accountInfoField = new LimitedField(70);

	private JLabel companyLabel = new JLabel(resSE.getString("label_Company"));
	private ComboField companyCombo = new ComboField(commonData.company, false, resSE.getString("label_NoCompany"));

	private JCheckBox warrantyCheckBox = new JCheckBox(resSE.getString("label_WarrantyCard"));

	/**
	 * The payment tab pane is built inside this initializer, so the IBAN, BIC and account widgets
	 * it uses must be declared above it.
	 */
	private JPanel billingInfoPanel = new JPanel(new DialogLayout()) {
		{
            setBorder(new CompoundBorder(
                          new TitledBorder(new EtchedBorder(), resSE
                              .getString("label_BillingInformation")), new EmptyBorder(8, 8, 8, 8)));

            add(companyLabel);
            add(companyCombo);
                                
            add(bankCodeLabel);
            add(bankCodeField);

			// The label is aligned top-left so it lines up with the top of the taller tab pane
			// beside it.
			JLabel label = new JLabel(resSE.getString("label_account"));
			label.setHorizontalAlignment(JLabel.LEFT);
			label.setVerticalAlignment(JLabel.TOP);

			add(label);
			add(getPaymentTab());

            add(accountInfoLabel);
            add(accountInfoField);

            add(cardFeeLabel);
            add(cardFeeCombo);

            add(annualFeeLabel);
            add(annualFeeCombo);

            add(warrantyCheckBox);
            
			companyCombo.setPreferredSize(new java.awt.Dimension(200,22));
		}
	};

	/**
	 * Builds a two-tab pane with a fixed preferred size of 200 by 90: one tab for IBAN and BIC,
	 * the other for bank code and account number, each laid out by DialogLayout.
	 */
	private JTabbedPane getPaymentTab() {
						   JTabbedPane tab = new JTabbedPane();
						   tab.setPreferredSize(new Dimension(200,90));

						   JPanel ibanPanel = new JPanel();
						   ibanPanel.setLayout(new DialogLayout());

						   JPanel accountPanel = new JPanel();
						   accountPanel.setLayout(new DialogLayout());

						   tab.addTab(resSE.getString("label_tab_IBAN_BIC"), ibanPanel);
						   tab.addTab(resSE.getString("label_tab_AccountNr"), accountPanel);

						   ibanPanel.add(ibanLabel);
						   ibanPanel.add(ibanField);
						   ibanPanel.add(bicLabel);
						   ibanPanel.add(bicField);
						   
						   accountPanel.add(bankCodeLabel);
						   accountPanel.add(bankCodeField);
						   accountPanel.add(accountNrLabel);
						   accountPanel.add(accountNrField);

						   return tab;
	}
	
// <IDENTIFICATION_PANEL>
	private JLabel idTypeLabel = new JLabel(resSE.getString("label_IdType"));
	private ComboField idTypeCombo = new ComboField(CommonData.getInstance().idTypes);
	
	private JLabel idNrLabel = new JLabel(resSE.getString("label_IdNumber"));
	private LimitedField idNrField = new LimitedField(32);

	private JLabel idAuthLabel = new JLabel(resSE.getString("label_IdAuthority"));
	private LimitedField idAuthField = new LimitedField(64);

	private JLabel idIssueDateLabel = new JLabel(resSE.getString("label_IdIssueDate"));
	private DateField idIssueDateDateField = new DateField();

	private JLabel idCountryLabel = new JLabel(resSE.getString("label_IdCountry"));
	private ComboField idCountryCombo = new ComboField(CommonData.getInstance().nationalities);

	/**
	 * The labels and fields are added in pairs; the country combo gets the same 200 by 22
	 * preferred size as the company combo.
	 */
	private JPanel identificationPanel = new JPanel(new DialogLayout()) {
		{
            setBorder(new CompoundBorder(
                          new TitledBorder(new EtchedBorder(), resSE
                              .getString("title_Identification")), new EmptyBorder(8, 8, 8, 8)));
            add(idTypeLabel);
			add(idTypeCombo);
			add(idNrLabel);
			add(idNrField);
			add(idAuthLabel);
			add(idAuthField);
			add(idIssueDateLabel);
			add(idIssueDateDateField);
			add(idCountryLabel);
			add(idCountryCombo);
			
			idCountryCombo.setPreferredSize(new java.awt.Dimension(200,22));
		}
	};

// <LAYOUT>
	private Box col1 = new Box(BoxLayout.Y_AXIS) {
		{
			add(persInfoPanel);
			add(Box.createVerticalStrut(8));
			add(cardCertInfoPanel);
		}
	};
	
	/**
	 * The billing panel sits above the identification panel, 8 pixels apart, like the two panels
	 * of col1.
	 */
	private Box col2 = new Box(BoxLayout.Y_AXIS) {
		{
			add(billingInfoPanel);
			add(Box.createVerticalStrut(8));
			add(identificationPanel);
		}
	};
		
	/**
	 * Places the two columns in one GridBag row. Equal weightx of 0.5 splits spare width evenly,
	 * horizontal fill stretches each column, and the north anchor keeps both top-aligned. col1 has
	 * no right inset, so the 8-pixel gap between the columns comes only from col2's left inset.
	 */
	private void initialize() {
		setName("ScanPanel");
		setLayout(new GridBagLayout());
		GridBagConstraints constraintsCol1 = new GridBagConstraints();
		constraintsCol1.gridx = 0;
		constraintsCol1.gridy = 0;
		constraintsCol1.fill = GridBagConstraints.HORIZONTAL;
		constraintsCol1.anchor = GridBagConstraints.NORTH;
		constraintsCol1.insets = new Insets(8, 8, 8, 0);
		constraintsCol1.weightx = 0.5d;
		constraintsCol1.weighty = 1.0d;
		add(col1, constraintsCol1);
		GridBagConstraints constraintsCol2 = new GridBagConstraints();
		constraintsCol2.gridx = 1;
		constraintsCol2.gridy = 0;
		constraintsCol2.fill = GridBagConstraints.HORIZONTAL;
		constraintsCol2.anchor = GridBagConstraints.NORTH;
		constraintsCol2.insets = new Insets(8, 8, 8, 8);
		constraintsCol2.weightx = 0.5d;
		constraintsCol2.weighty = 1.0d;
		add(col2, constraintsCol2);
	}

// <ScanPanel>
	private Map[] params = null;
	/**
	 * Either "REVOKE" or "PICKUP", as set by the factories, and sent as TX_TYPE in every request.
	 */
	private String scanAction;
	/**
	 * LAST_DOC value for the final scanned document: "2" for revoke and deferred pick-up, "1" for
	 * pick-up.
	 */
	private String lastDoc = null;
	/**
	 * Scanned images waiting to be signed and sent; set to null once they are sent or stored.
	 */
	private SignedImage[] images;
	private boolean scannedOk;
	private boolean imagesModified;
	/**
	 * Protected, so panels come from the factories, which also bind fields and set scanAction and
	 * lastDoc. The constructor alone leaves both null.
	 */
	protected ScanPanel(int state, Map keyValues, String panel) {
		super(state, keyValues, panel);
		initialize();
	}
	
// <CREATE>
	public static ScanPanel stateRevoke(Map sigObj, Map cardObj) {
		// Card values are put in after the signature values, so on a duplicate key the card value
		// wins.
		Map commonObj = new HashMap(sigObj);
		commonObj.putAll(cardObj);
		// Revoke panel: STATE_REVOKE, panel "scanrev" and final LAST_DOC "2".
		ScanPanel panel = new ScanPanel(STATE_REVOKE, commonObj, "scanrev");
		mapFields(panel);
		panel.scanAction = "REVOKE";
		panel.lastDoc = "2";
		return panel;
	}
	
	public static ScanPanel statePickUp(int state, Map sigObj, Map cardObj) {
		Map commonObj = new HashMap(sigObj);
		commonObj.putAll(cardObj);
		// Pick-up panel keeps the caller's state and sends final LAST_DOC "1".
		ScanPanel panel = new ScanPanel(state, commonObj, "scanimg");
		mapFields(panel);
		panel.scanAction = "PICKUP";
		panel.lastDoc = "1";
		return panel;
	}
	
	public static ScanPanel stateDeferredCardPickUp(Map sigObj, Map cardObj) {
		Map commonObj = new HashMap(sigObj);
		commonObj.putAll(cardObj);
		// Deferred pick-up uses STATE_ACTIVATE, TX_TYPE "PICKUP" and final LAST_DOC "2".
		ScanPanel panel = new ScanPanel(STATE_ACTIVATE, commonObj, "scandef");
		mapFields(panel);
		panel.scanAction = "PICKUP";
		panel.lastDoc = "2";
		return panel;
	}
	
// <MAP_FIELDS>
	private static void mapFields(ScanPanel panel) {
		// Every panel built by the factories uses ARCHIVE_DOC as its action.
		panel.cccpAction = CccpAction.ARCHIVE_DOC;
		// The literal keys "Title and name", "Mail address" and "Monetary and curr" bind the
		// composed fields that initSpecialFields fills. Only the bank code and account number pass
		// true as the last argument.
		panel.addField(Sig.CIN, panel.cinField, false, false, false);
		panel.addField("Title and name", panel.nameField, false, false, false);
		panel.addField("Mail address", panel.mailField, false, false, false);
		panel.addField(Sig.DATE_OF_BIRTH, panel.birthField, false, false, false);
		panel.addField(Sig.PLACE_OF_BIRTH, panel.placeField, false, false, false);
		panel.addField(Card.PSEUDONYM, panel.pseudoField, false, false, false);
		panel.addField(Card.EMAIL_ADDRESS, panel.emailField, false, false, false);
		panel.addField(Card.CSN, panel.csnField, false, false, false);
		panel.addField(Card.SIGN_CERT_SER_NR, panel.signCertSerField, false, false, false);
		panel.addField(Card.ENCR_CERT_SER_NR, panel.encrCertSerField, false, false, false);
		panel.addField("Monetary and curr", panel.monetaryAndCurrencyField, false, false, false);
		panel.addField(Card.CERTIFICATE_ACCESS, panel.publishCheckBox, false, false, false);
		panel.addField(Card.DATEOFBIRTH_FLAG, panel.inclDoBCheckBox, false, false, false);
		panel.addField(Card.PRODUCT, panel.productCombo, false, false, false);
		panel.addField(Card.RA_CODE, panel.raCodeField, false, false, false);
		panel.addField(Card.RA_BRANCH, panel.raBranchField, false, false, false);
		panel.addField(Card.COMPANY, panel.companyCombo, false, false, false);
		panel.addField(Card.BILLING_BANK_CODE, panel.bankCodeField, false, false, true);
		panel.addField(Card.CARD_FEE, panel.cardFeeCombo, false, false, false);
		panel.addField(Card.ANNUAL_FEE, panel.annualFeeCombo, false, false, false);
        panel.addField(Card.ACCOUNT_NUMBER, panel.accountNrField, false, false, true);
		panel.addField(Card.IBAN, panel.ibanField, false, false, false);
		panel.addField(Card.BIC, panel.bicField, false, false, false);
		panel.addField(Card.ACCOUNT_INFORMATION, panel.accountInfoField, false, false, false);
		panel.addField(Card.WARRANTY_CARD, panel.warrantyCheckBox, false, false, false);
		panel.addField(Card.ID_TYPE, panel.idTypeCombo, false, false, false);
		panel.addField(Card.ID_NUMBER, panel.idNrField, false, false, false);
		panel.addField(Card.ID_AUTHORITY, panel.idAuthField, false, false, false);
		panel.addField(Card.ID_ISSUE_DATE, panel.idIssueDateDateField, false, false, false);
		panel.addField(Card.ID_COUNTRY, panel.idCountryCombo, false, false, false);
	}

// <MAIN>
	public static void main (String[] args) {
		// Shows a revoke panel with empty maps in a bare frame, so the layout can be viewed
		// without any data.
		StatePanel scanPanel = stateRevoke(new HashMap(), new HashMap());
		JFrame frame = new JFrame();
		frame.getContentPane().add(scanPanel);
		frame.pack();
		frame.setVisible(true);
	}
	
	// Fills the composed name, mail address and monetary limit fields from the key values
	public void initSpecialFields(){
		// Each name part is added only when non-null and non-empty, and title and given name are
		// each followed by a space. For example title "T", given "G" and an empty surname give "T
		// G ", with a trailing space.
		Map map = getNewKeyValues();
		StringBuffer name = new StringBuffer();
		String title = (String)map.get(Sig.TITLE);
		String gName = (String)map.get(Sig.GIVEN_NAME);
		String sName = (String)map.get(Sig.SURNAME);
		if (null != title && 0 != title.length()) {
			name.append(title).append(' ');
		}
		if (null != gName && 0 != gName.length()) {
			name.append(gName).append(' ');
		}
		if (null != sName && 0 != sName.length()) {
			name.append(sName);
		}
		nameField.setText(name.toString());
		// Moving the caret to 0 shows long text from its start.
		nameField.setCaretPosition(0);
		

		// The address is built as mail3, then country-zip, then mail4. For example "X", "A",
		// "1010", "Y" give "X A-1010 Y".
		StringBuffer mail = new StringBuffer();
		String mail3 = (String)map.get(Sig.MAIL_ADDRESS3);
		String mail4 = (String)map.get(Sig.MAIL_ADDRESS4);
		String mailCountry = (String)map.get(Sig.MAIL_COUNTRY);
		String mailZIP = (String)map.get(Sig.MAIL_ZIP);
		if (null != mail3 && 0 != mail3.length()) {
			mail.append(mail3).append(' ');
		}
		if (null != mailCountry && 0 != mailCountry.length()) {
			mail.append(mailCountry).append('-');
		}
		if (null != mailZIP && 0 != mailZIP.length()) {
			mail.append(mailZIP).append(' ');
		}
		if (null != mail4 && 0 != mail4.length()) {
			mail.append(mail4);
		}
		mailField.setText(mail.toString());
		mailField.setCaretPosition(0);

		StringBuffer monetary = new StringBuffer();
		String mon = (String)map.get(Card.MONETARY_LIMIT);
		String curr = (String)map.get(Card.CURRENCY);
		// The currency is appended only after a present amount, so a currency with no amount
		// leaves the field empty.
		if (null != mon && 0 != mon.length()) {
			monetary.append(mon).append(' ');
			if (null != curr && 0 != curr.length()) {
				monetary.append(curr);
			}
		}
		monetaryAndCurrencyField.setText(monetary.toString());
	}
	
	/**
	 * A non-zero imageUpload selects upload mode: image bytes are sent with each request and no
	 * local copy is stored.
	 */
	public boolean getImageUpload() {
		return 0 != commonData.imageUpload;
	}
}
