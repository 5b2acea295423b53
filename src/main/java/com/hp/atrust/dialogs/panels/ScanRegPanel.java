/*
 * Collects a product's registration document images and archives them. Images come either from a
 * scan on a background thread or from a fetch of images already stored for the same CIN.
 * setProduct builds one list row per expected image, and setHistory records the CIN once and shows
 * the fetch button when an earlier product had scanned images. actionPerformed routes the scan,
 * fetch and per-row view buttons, and fetching and viewing each get their own thread. The images
 * array and the scanSuccess and fetchSuccess flags are shared by those threads and by the callers
 * of imagesToSend, imagesToReuse, readFields and send. send builds one archive action per image
 * for CmsUpdater, whose completion runnables store or drop the images and then post the caller's
 * updaters.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.common.Product;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.commonRes.ImageName;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.TreePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.ImageStore;
import com.hp.atrust.tools.ImageViewer;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.ScannerWrapper;
import com.hp.atrust.tools.SignedImage;
import com.hp.atrust.tools.Tracer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Scanning the registration papers
 */

public class ScanRegPanel extends ATrustStatePanel implements ActionListener {

    /**
     * Shared "crs" bundle supplies the labels and messages; getString throws
     * MissingResourceException for an absent key.
     */
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
    private CommonData commonData = CommonData.getInstance();
    /**
     * Filled by a scan or by fetchImages and read by viewImage and send; null means nothing
     * scanned or fetched yet.
     */
    private SignedImage images[];
    private JButton ivjJButton1 = null;
    private JButton ivjJButton2 = null;
    private JTextArea statusMessage = null;
    private CrsProduct product = null;
    /**
     * Posted to the event thread when a scan thread ends or a fetch fully succeeds.
     */
    private Runnable updater = null;
    /**
     * Last status text, kept so the text area is created with it and updateStatus(null) can show
     * it again.
     */
    private String imagesStatus = resSE.getString("msg_NotYetScanned");
    /**
     * Set once by setHistory; only reset clears it, so a different product can take a new CIN.
     */
    private String myCin = null;

    private JPanel listPanel = null;
    private JPanel statusPanel = null;
    private JPanel mainPanel = null;
    /**
     * One row per expected image; row index equals the images index and the view button's action
     * command.
     */
    private ImageItem imageList[] = null;

    /**
     * True only after a scan returned exactly the expected number of images.
     */
    private boolean scanSuccess = false;
    /**
     * True only when every expected image was fetched.
     */
    private boolean fetchSuccess = false;
    /**
     * Constructor state; scan compares it with STATE_SCAN and send picks its success message
     * prefix from it.
     */
    private int state;

    /**
     * The guard runs first, so no button acts without a product that has a scan target and a
     * nonzero image count.
     */
    public void actionPerformed (ActionEvent e) {
	if (null == product || null == product.scanTarget || 0 == product.scanRegImageCount) {
	    handleException(new Exception("No product or invalid product set"));
	} else if (e.getSource() == this.ivjJButton1) {
	    // The panel's updater is handed on so it runs after the scan thread ends.
	    scan(product.scanTarget, product.scanRegImageCount,
		 updater);
        } else if (e.getSource() == this.ivjJButton2) {
	    // Fetching makes one request per image, so it runs off the event thread; a failure is only
	    // traced.
	    Thread ft = new Thread("ImageFetcher") {
		public void run() {
		    try {
			fetchImages();
		    } catch (Exception e) {
			commonData.tracer.traceError(e);
		    }
		}
	    };
	    ft.start();
	} else {
	    // Any other source is a row's view button whose command is the image index, e.g. "2" shows
	    // images[2]; it is copied into a final local for the thread.
	    final String s = e.getActionCommand();
	    Thread ft = new Thread("ImageViewer") {
		public void run() {
		    try {
			viewImage(s);
		    } catch (Exception e) {
			commonData.tracer.traceError(e);
		    }
		}
	    };
	    ft.start();
        }
    }
/**
 * Return the JButton1 property value.
 */
private JButton getJButton1() {
	// Created once and cached, so initialize, updateGui and reset all work on the same button.
	if (ivjJButton1 == null) {
		try {
			ivjJButton1 = new JButton(resSE.getString("button_Scan"));
			ivjJButton1.setName("ScanButton");

		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjJButton1;
}
/**
 * Return the JButton2 property value.
 */
private JButton getJButton2() {
    if (ivjJButton2 == null) {
	try {
	    ivjJButton2 = new JButton(resSE.getString("button_Fetch"));
	    ivjJButton2.setName("FetchButton");
	    // Hidden until setHistory finds earlier products with images; hidden again after a fetch
	    // fails or succeeds.
	    ivjJButton2.setVisible(false);
	} catch (java.lang.Throwable ivjExc) {
	    handleException(ivjExc);
	}
    }
    return ivjJButton2;
}
/**
 * Return the status message text area.
 */
 private JTextArea getStatusMessage() {
	if (statusMessage == null) {
	    try {
		// Starts with the current imagesStatus text.
		statusMessage = new JTextArea(imagesStatus);
		statusMessage.setName("ScanStatus");
		statusMessage.setFont(UIManager.getFont("Label.font"));
		statusMessage.setBackground
		    (UIManager.getColor("Label.background"));
		statusMessage.setForeground
		    (UIManager.getColor("Label.foreground"));
		statusMessage.setDisabledTextColor
		    (UIManager.getColor("Label.foreground"));
		// Disabled to block editing; the disabled text colour set above keeps it looking like a
		// normal label.
		statusMessage.setEnabled(false);
	    } catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	    }
	}
	return statusMessage;
}
/**
 * Return the statusPanel property value.
 */
private JPanel getStatusPanel() {
    if (statusPanel == null) {
	try {
	    statusPanel = new JPanel();
	    statusPanel.setName("ScanStatus");
	    // Etched titled border plus an 8-pixel inner padding on every side.
	    statusPanel.setBorder(new CompoundBorder
				  (new TitledBorder(new EtchedBorder(),
						    resSE.getString("title_ScanRegStatus")),
				   new EmptyBorder(8,8,8,8)));
	    statusPanel.add(getStatusMessage());
	} catch (java.lang.Throwable ivjExc) {
	    handleException(ivjExc);
	}
    }
    return statusPanel;
}
/**
 * Return the main panel.
 */
private JPanel getMainPanel() {
	if (mainPanel == null) {
		try {
			mainPanel = new JPanel();
			mainPanel.setName("MainPanel");
			mainPanel.setLayout(new java.awt.GridBagLayout());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return mainPanel;
}
/**
 * Initialize the panel
 */
private void initialize() {
	try {
	    // this
	    setName("ScanRegPanel");
	    setLayout(new java.awt.GridBagLayout());
	    // Row 0 of the main panel is left for the list panel that setProduct adds; row 1 holds the
	    // status across two columns.
	    getMainPanel().add(getStatusPanel(), new GridBagConstraints
			       (0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(4, 4, 8, 4), 0, 0));
	    // Row 2 holds the scan button in column 0 and the fetch button in column 1.
	    getMainPanel().add(getJButton1(), new GridBagConstraints
			       (0, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		// Registered once here; since the getter caches the button, no second listener is added.
		getJButton1().addActionListener(this);
	    getMainPanel().add(getJButton2(), new GridBagConstraints
			       (1, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		getJButton2().addActionListener(this);
		// this
		add(getMainPanel(), new GridBagConstraints
		    (0, 0, 1, 1, 1.0, 1.0,
		     GridBagConstraints.CENTER,
		     GridBagConstraints.NONE,
		     new Insets(20, 20, 20, 20), 0, 0));
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Generate the list panel for the scanned images,
 * one row per image, with a button for viewing the image
 */
private JPanel getListPanel() {
    try {
	// Unlike the other getters this always builds a new panel, because its rows depend on the
	// current product; setProduct removes the old one first.
	listPanel = new JPanel();
	listPanel.setName("List Panel");
	listPanel.setLayout(new java.awt.GridBagLayout());
	listPanel.setBorder(new CompoundBorder
			    (new TitledBorder(new EtchedBorder(),
					      ImageName.target
					      (product.scanTarget)),
			     new EmptyBorder(8,8,8,8)));
    } catch (java.lang.Throwable ivjExc) {
	handleException(ivjExc);
    }
    // E.g. scanRegImageCount 3 gives rows 0 to 2, each with icon, name, status icon and view
    // button in columns 0 to 3.
    imageList = new ImageItem[product.scanRegImageCount];
    for (int i = 0; i < product.scanRegImageCount; ++i) {
	imageList[i] = new ImageItem(i);
	listPanel.add(imageList[i].icon, new GridBagConstraints
		      (0, i, 1, 1, 1.0, 1.0,
		       GridBagConstraints.CENTER,
		       GridBagConstraints.NONE,
		       new Insets(4, 4, 4, 4), 0, 0));
	listPanel.add(imageList[i].name, new GridBagConstraints
		      (1, i, 1, 1, 1.0, 1.0,
		       GridBagConstraints.WEST,
		       GridBagConstraints.HORIZONTAL,
		       new Insets(4, 4, 4, 4), 0, 0));
	listPanel.add(imageList[i].stat, new GridBagConstraints
		      (2, i, 1, 1, 1.0, 1.0,
		       GridBagConstraints.CENTER,
		       GridBagConstraints.NONE,
		       new Insets(4, 4, 4, 4), 0, 0));
	listPanel.add(imageList[i].button, new GridBagConstraints
		      (3, i, 1, 1, 1.0, 1.0,
		       GridBagConstraints.CENTER,
		       GridBagConstraints.NONE,
		       new Insets(4, 4, 4, 4), 0, 0));
    }
	return listPanel;
}
/**
 * One entry of the image list
 */
private class ImageItem {
    JLabel icon;
    JLabel name;
    JLabel stat;
    JButton button;
    
    /**
     * The name comes from product.getScanRegImages()[nr], so that array needs at least
     * scanRegImageCount entries.
     */
    ImageItem(int nr) {
	icon = new JLabel(Icons.IMAGE);
	stat = new JLabel(Icons.BLANK);
	button = new JButton(resSE.getString("label_Show"));
	name = new JLabel(ImageName.name
	    (product.getScanRegImages()[nr]));
	button.setName("View Button " + nr);
	button.setActionCommand(String.valueOf(nr));
	button.addActionListener(ScanRegPanel.this);
	// A rebuilt row starts viewable with the OK icon only when image data is already held at its
	// index; otherwise its button is disabled.
	if (null != images && nr < images.length
	    && null != images[nr].image) {
	    button.setEnabled(true);
	    stat.setIcon(Icons.OK);
	} else {
	    button.setEnabled(false);
	}
    }
}
/**
 * Scanning done; update gui accordingly
 */
private void updateGui() {
    // After a successful scan or fetch the scan button reads Rescan, fetch is hidden and every row
    // shows OK and can be viewed.
    getJButton1().setText(resSE.getString("button_Rescan"));
    getJButton2().setVisible(false);
    updateList(Icons.OK, true);
}
/**
 * Scanning ongoing or finished : update status icons
 */
private void updateList(ImageIcon icon, boolean viewable) {
    // Needs imageList built by setProduct; reset sets it to null.
    for (int i = 0; i < imageList.length; ++i) {
	updateListItem(i, icon, viewable);
    }
}
/**
 * Scanning ongoing or finished for single item : update status icons
 */
private void updateListItem(int nr, ImageIcon icon, boolean viewable) {
    // Only row nr is changed: its status icon and whether its view button is enabled.
    for (int i = 0; i < imageList.length; ++i) {
	imageList[nr].stat.setIcon(icon);
	imageList[nr].button.setEnabled(viewable);
    }
}
/**
 * Show status Text
 */
private void updateStatus(String s) {
    // null keeps the stored text; other text has its newlines adjusted by MessageFormat.fixNewLine
    // and replaces it.
    if (null != s) {
	imagesStatus = MessageFormat.fixNewLine(s);
    }
    getStatusMessage().setText(imagesStatus);
}
/**
 * Set label text 
 */
public void setText(String text) {
    // Writes straight to the text area without touching imagesStatus, so a later
    // updateStatus(null) restores the stored text.
    getStatusMessage().setText(text);
}
/**
 * Set our product and generate image list
 * If product changed, reset 
 */
public void setProduct(CrsProduct p) {
    // Results are cleared only when an existing product is replaced by one with a different image
    // mask; p must then be non-null.
    if (null != product && p.scanRegImageMask != product.scanRegImageMask) {
	reset();
    }
    product = p;
    // The old list is taken off row 0 before the rebuilt one is added, so only one list panel is
    // shown.
    if (null != listPanel) {
	getMainPanel().remove(listPanel);
    }
	getMainPanel().add(getListPanel(), new GridBagConstraints
		       (0, 0, 2, 1, 1.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(4, 4, 4, 4), 0, 0));
}
/**
 * Private reset
 */
private void reset() {
    // Clears scan and fetch results and the CIN and restores the initial status and Scan label;
    // fetch button visibility is left as it was.
    images = null;
    imagesStatus = resSE.getString("msg_NotYetScanned");
    myCin = null;
    imageList = null;
    scanSuccess = false;
    fetchSuccess = false;
    getJButton1().setText(resSE.getString("button_Scan"));
}
/**
 * Set the CIN and offer fetching old images if one of the
 * previous products had scanned registration images
 */
public void setHistory(String cin, Map cfMap) {
    // The first CIN wins; later calls do nothing until reset.
    if (null != myCin) {
	return;
    }
    myCin = cin;
    boolean tryOldImages = false;
    if (null != cfMap) {
	// Each key is looked up as a product id; the fetch is offered if any of those products has
	// images. Every key must resolve to a product, because the result is used without a null
	// check.
	for (Iterator it = cfMap.keySet().iterator(); it.hasNext(); ) {
	    CrsProduct prod = commonData.getProduct((String)it.next());
	    tryOldImages |= (prod.scanRegImageCount > 0);
	}
    }
    if (tryOldImages) {
	updateStatus(resSE.getString("msg_TryFetchOld"));
	getJButton2().setVisible(true);
    }
}
/**
 * Set the runnable to be called after scanning or fetching.
 */
public void setUpdater(Runnable u) {
    updater = u;
}
/**
 * Return true when we shall upload the bytes to the CSS
 */
public boolean getImageUpload() {
    // Nonzero means image bytes go into the archive parameters and are not kept in the local image
    // store afterwards.
    return 0 != commonData.imageUpload;
}
/**
 * Return true when we shall send a document with the CSS
 */
public boolean imagesToSend() {
    // Only scanned images count here; fetched ones are reported by imagesToReuse instead.
    return scanSuccess && getImageCount() > 0;
}
/**
 * Return true when we shall reuse an already scanned document
 */
public boolean imagesToReuse() {
    return fetchSuccess;
}
/**
 * Return number of our images 
 */
public int getImageCount() {
    if (null != images)
	return images.length;
    return 0;
}
/**
 * Return our images
 */
public SignedImage[] getImages() {
    return images;
}
/**
 * Check that images are available.
 * @return true if there are scanned images to send
 * @exception FieldException if no images were scanned
 */
public boolean readFields() throws FieldException {
    // With images held this returns imagesToSend, so fetched images give false rather than an
    // exception.
    if (null != images) 
	return imagesToSend();
    else
	throw new FieldException(resSE.getString("msg_NoImagesScanned"));
}
/**
 * Called from image viewer thread
 */
private void viewImage(String numStr) {
    // Runs on the viewer thread. finally hides the splash and cleans up the viewer even when
    // parsing the index or viewing fails.
    ImageViewer viewer = new ImageViewer();
    try {
	int nr = Integer.parseInt(numStr);
	Splash.show(SwingUtilities.getRootPane(this).getLayeredPane(),
	    resSE.getString("msg_ImageViewing"));
	viewer.set(images[nr]);
	viewer.view();
    } catch (Exception e) {
	commonData.tracer.traceError(e);
    } finally {
	Splash.hide();
	viewer.cleanup();
    }
}
/**
 * Called from image fetcher thread
 */
private void fetchImages() {
    // Replaces images with an array of the expected size and marks every row busy before fetching
    // each image by its id for myCin.
    images = new SignedImage[product.scanRegImageCount];
    int[] imagenr = product.getScanRegImages();
    int fetched = 0;
    updateList(Icons.BUSY, false);
    for (int i = 0; i < product.scanRegImageCount; ++i) {
	images[i] = new SignedImage();
	// getDocument writes the document format into this buffer.
	StringBuffer format = new StringBuffer(10);
	commonData.tracer.trace(Tracer.INFO,
	    "Try to fetch image " + ImageName.id(imagenr[i]));
	try {
	    images[i].image = CmsFetcher.getDocument
		(CccpAction.GET_IMAGE, myCin, null, 
		 ImageName.id(imagenr[i]), format, null);
	    images[i].format = format.toString();
	    images[i].cin = myCin;
	    // The csn is set to "0000" here; send overwrites cin and csn before archiving.
	    images[i].csn = "0000";
	    images[i].type = ImageName.id(imagenr[i]);
	    ++fetched;
	    updateListItem(i, Icons.OK, true);
	} catch (Exception e) {
	    // A failed image keeps an empty SignedImage, its row shows the error icon and the loop
	    // goes on with the next one.
	    updateListItem(i, Icons.ERR, false);
	    commonData.tracer.trace(Tracer.INFO, "Image "
		+ ImageName.id(imagenr[i]) + " for " 
		+ myCin + " could not be loaded: " + e.getMessage());
	}
    }
    // E.g. 3 expected and 2 fetched gives false: the failure message is shown and the fetch button
    // is hidden.
    fetchSuccess = (fetched == product.scanRegImageCount);
    if (fetchSuccess) {
	updateGui();
	updateStatus(resSE.getString("msg_AlreadyFetched"));
	if (null != updater) {
	    SwingUtilities.invokeLater(updater);
	}
    } else {
	updateStatus(resSE.getString("msg_FetchOldFailed"));
	getJButton2().setVisible(false);
    }
}
/**
 * Start scanning the images of the given target in a
 * background thread
 */
public void scan(final String scanTarget, final int scanCount, final Runnable updater) {

    // The guard checks the panel's product, while the scan itself uses the scanTarget and
    // scanCount arguments.
    if (null == product || null == product.scanTarget || 0 == product.scanRegImageCount) {
	handleException(new Exception("No product or invalid product set"));
    } else {
	Thread scanThread = new Thread("ScanRegThread") {
	    public void run() {
		// Everything in run happens on the scan thread, under a splash on the root pane's layered
		// pane.
		JLayeredPane layeredPane = SwingUtilities.getRootPane(ScanRegPanel.this).getLayeredPane();
		Splash.show(layeredPane, resSE.getString("msg_RAScanning"));
		 System.out.println("Scanning Reg in thread: " + Thread.currentThread().getName());
		/*
		 * Use the ScannerWrapper class   
		 */
		try {
		    ScannerWrapper scanner = new ScannerWrapper();
		    // Cleared first, so a failed rescan leaves it false even after an earlier success.
		    scanSuccess = false;
		    // images is replaced before validation. With 2 images where 3 are expected, the count
		    // message names both numbers and scanSuccess stays false, but images holds 2, so
		    // readFields returns false instead of throwing.
		    images = scanner.scanImages("000000000000", "0000", scanTarget);

		    if (null == images || 0 == images.length)
			throw new Exception(resSE.getString("msg_NoImagesScanned"));
		    else if (scanCount != images.length)
			throw new Exception(MessageFormat.format
			    (resSE.getString("msg_ImageCountMismatchXX"),
			     new Object[] { new Integer(images.length), new Integer(scanCount) }));
		    // GUI changes are posted to the event thread.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    updateGui();
			    updateStatus(resSE.getString("msg_AlreadyScanned"));
			}
		    });
		    scanSuccess = true;
		    // Only in STATE_SCAN is the enclosing StateDialog told it may enable its update.
		    if (STATE_SCAN == state) {
			Window dlg =  SwingUtilities.getWindowAncestor(ScanRegPanel.this);
			if (null != dlg && dlg instanceof StateDialog)
			    ((StateDialog)dlg).enableUpdate();
		    }
		} catch (Exception e) {
		    commonData.tracer.handleError(e);
		} finally {
		    // The splash is hidden and the updater posted whether or not the scan succeeded, so
		    // the updater must check imagesToSend itself.
		    Splash.hide();
		    if (null != updater) {
			SwingUtilities.invokeLater(updater);
		    }
		}
	    }
	};
	try {
	    scanThread.start();
	} catch (Throwable t) {
	    commonData.tracer.handleError(t);
	}
    }
}
/**
 * Send the scanned images to the CMS for archiving
 */
public void send(String cin, String csn, Runnable updater[]) throws Exception {

    // If either value is null, both are read from newKeyValues; any failure there is rethrown as a
    // CrsException.
    if (null == cin || null == csn) {
	try {
	    cin = (String)newKeyValues.get(Sig.CIN);
	    csn = (String)newKeyValues.get(Card.CSN);
	} catch (Exception e) {
	    throw new CrsException("No CIN/CSN " + e.getMessage());
	}
    }
    JLayeredPane layeredPane = SwingUtilities.getRootPane(this).getLayeredPane();
    // One time in the pattern yyyyMMdd HH:mm:ss is shared by all images of this send.
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
    String scanTime = formatter.format (new Date());

    if (null == product || null == product.scanTarget || 0 == product.scanRegImageCount) {
	throw new Exception("No product or invalid product set");
    } else if (null == images || 0 == images.length) {
	throw new Exception(resSE.getString("msg_NoImagesScanned"));
    } else {
	// Parallel arrays with one ARCHIVE_DOC action, parameter map and progress message per image,
	// all at the same index.
	String[] actions = new String[images.length];
	final Map[] params = new Map[images.length];
	String[] msgs = new String[images.length];
	String msgSendingDocument = resSE.getString("msg_SendingDocumentX");
	for (int i = 0; i < actions.length; ++i) {
	    actions[i] = CccpAction.ARCHIVE_DOC;
	    params[i] = new HashMap();
	    params[i].put(Sig.CIN, cin);
	    params[i].put(Card.CSN, csn);
	    // Each image is stamped with cin, csn, time and certificate serial, so the locally stored
	    // copy matches what was archived.
	    images[i].cin = cin;
	    images[i].csn = csn;
	    images[i].signTime = scanTime;
	    images[i].certSerialNr = commonData.logonROCertSerialNr;
	    params[i].put(Common.DOC_TYPE, images[i].type);
	    if (getImageUpload()) {
		params[i].put(Common.BIN_DATA, images[i].image);
	    }
	    params[i].put(Common.FORMAT, images[i].format);
	    params[i].put(Common.RO_CERT_SER_NR, commonData.logonROCertSerialNr);
	    params[i].put(Common.TIME, scanTime);
	    // flag the last document
	    params[i].put(Common.LAST_DOC, actions.length == (i + 1) ? "1" : "0");
	    params[i].put(Common.TX_TYPE, product.scanTarget);
	    // The document name for the progress message is looked up from the upper-cased type.
	    msgs[i] = MessageFormat.format(msgSendingDocument, new Object[] { ImageName.name(images[i].type.toUpperCase()) });
	}
	// Posts each non-null caller updater to the event thread; a null array posts nothing.
	final Runnable finishUpdater = new Runnable() { 
	    public void run() {
		if (null != updater) {
		    for (int i = 0; i < updater.length; ++i) { 
			if (null != updater[i])
			    SwingUtilities.invokeLater(updater[i]);
		    }
		}
	    }
	};
	// Drops images after an upload; otherwise it copies each map's Common.ArcID value into its
	// image, stores it, then drops images. A store error keeps images and is handled by the
	// tracer.
	final Runnable imageStoreUpdater = new Runnable() {
	    public void run() {
		// uploaded images are dropped, otherwise they are stored locally
		if (getImageUpload()) {
		    images = null;		
		}  else {
		    ImageStore imst = null;
		    try {
			imst = new ImageStore();
			for (int i = 0; i < params.length; ++i) {
			    images[i].arcId = (String)params[i].get(Common.ArcID);
			    imst.store(images[i]);
			}
			images = null;
		    } catch (Throwable t) {
			commonData.tracer.handleError(t);
		    } finally {
			if (null != imst)
			    imst.close();
		    }
		}
	    }
	};

	String successMsg = resSE.getString("msg_ScanRegImagesSent");
	// States other than these three keep the plain success message.
	switch (state) {
	    // add a remark that (re)initialization was also done
	    case STATE_INIT_REG :
		successMsg = resSE.getString("msg_InitRegDone") + ", " + successMsg;
		break;
	    case STATE_ADD_CARD :
		successMsg = resSE.getString("msg_CardAdded") + ", " + successMsg;
		break;
	    case STATE_REPLACE_CARD :
		successMsg = resSE.getString("msg_CardReplaced") + ", " + successMsg;
		break;
	}
	// The store runnable comes first and the caller's updaters second.
	CmsUpdater.updateCms(layeredPane, actions, params, msgs, successMsg,
	    new Runnable[] { imageStoreUpdater, finishUpdater }, null, false);
    }     
}
/**
 * Reload the cards in the explorer tree
 */
public void refresh() {
    // Reloads the explorer tree for the CIN and CSN in newKeyValues; any failure is traced, not
    // thrown.
    try {
	String cin = (String)newKeyValues.get(Sig.CIN);
	String csn = (String)newKeyValues.get(Card.CSN);
	TreePanel tp = commonData.explorer.getTreePanel();
	tp.reloadCards(cin, csn);
    } catch (Throwable t) {
	commonData.tracer.traceError(t, "Error during reload card (No CIN/CSN ?)");
    }
}
/**
 * Main entry point for testing the panel
 * @param args
 */
public static void main(java.lang.String[] args) {
    // Stand-alone test: a product with three scan images in a frame that exits the JVM when
    // closed.
    try {
	CommonData commonData = CommonData.getInstance();
	commonData.cmdScanAppl = "\"C:\\Program Files\\crs\\rascan\\rascan.exe\\\" {1} {2}_{3} {0}";
	HashMap m = new HashMap();
	m.put(Card.PRODUCT, "1");
	m.put(Product.PROD_ID, "1");
	m.put(Product.PUBLISH_CERTS, "1");
	m.put(Product.DATE_OF_BIRTH_IN_CERT, "1");
	m.put(Product.SCANREGIMAGES, "3");
	m.put(Product.SCANTARGET, "ANWALT");
	HashMap dm = new HashMap();
	dm.put("1",null);
	ScanRegPanel p = new ScanRegPanel(STATE_INIT_REG);
	p.setProduct(new CrsProduct(m));
	JFrame frame = new JFrame("Test");
	frame.setContentPane(p);
	frame.addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
		System.exit(0);
	    };
	});
	frame.setLocation(200, 100);
	frame.pack();
	frame.show(); 
    } catch (Throwable exception) {
	System.err.println("Exception occurred in main() of javax.swing.JPanel");
	exception.printStackTrace(System.out);
    }
}
public ScanRegPanel(int aState) {
    // Starts with an empty card map.
    this(aState, new HashMap());
}
public ScanRegPanel(int aState, Map cardObj) {
    super(aState, cardObj, "scanreg");
    // state is stored before initialize builds the components.
    state = aState;
    initialize();
}
}
