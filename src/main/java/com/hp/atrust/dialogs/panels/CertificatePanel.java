/*
 * Shows a card's certificates and data objects as rows with status icons, a details area for the
 * selected row, and buttons to save or show a certificate, change PINs and run an IdLink query.
 * initialize(Map, Map) works out the panel mode and card type from the product. initialize(int,
 * ...) then builds the layout once and adds one CardItem row per expected object. Worker threads
 * report progress through updateItem, which runs on the Swing event thread, stores objects and
 * errors on the matching CardItem, and then calls updateButtons. Clicks on row icons reach
 * actionPerformed through numeric action commands. The items map, the rbgIcons group and
 * savableItem are shared between these paths, so initialize must run before any updateItem call
 * can find a row.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.cmsUtil.CmsUpdater;
import com.hp.atrust.common.Base64;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.CertWriter;
import com.hp.atrust.crs.Pin;
import com.hp.atrust.crs.Token;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;
import com.id2tech.security.interfaces.EccPublicKey;
import com.id2tech.security.x509.X509CertificateImpl;
import com.id2tech.util.app.BetterWindowsLookAndFeel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputAdapter;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.util.DERDump;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

import sun.security.x509.X509CertImpl;

/**
 * Panel, das die Zertifikate und weitere Datenobjekte einer Karte mit ihrem
 * jeweiligen Status anzeigt (Lesen/Schreiben einer Karte, VSC oder Server).
 * 
 * updateItem nimmt folgende Status auf:
 * <dl>
 * <dt>Status 0</dt><dd>In Arbeit.</dd>
 * <dt>Status 1</dt><dd>Erledigt.</dd>
 * <dt>Status 2</dt><dd>Fehler.</dd>
 * <dt>Status 3</dt><dd>Abgebrochen.</dd>
 * <dt>Status 4</dt><dd>Warnung.</dd>
 * </dl>
 * 
 * Item -1 uebergibt eine neue Kartennummer als String.
 * 
 * @see StatePanel
 */
public class CertificatePanel extends StatePanel implements ActionListener {
    /**
     * Panel mode for reading a card. initialize rejects any other value than these four and leaves
     * the panel as it was. Only in this mode are the Save, Show, PIN and OK buttons visible from
     * the start, because their getters tie visibility to the mode stored when they are first
     * created.
     */
    public static final int READ_CARD = 0;

    /**
     * Mode for writing to a physical card; the rows added then depend on extCardType and on the
     * step1/step2 flags.
     */
    public static final int WRITE_CARD = 1;

    /**
     * Mode for a VSC product; updateItem redirects SIG and ENC reports to the single VSC row.
     */
    public static final int WRITE_VSC = 2;

    /**
     * Mode for a server product; updateItem redirects SIG and ENC reports to the single SRV row.
     */
    public static final int WRITE_SRV = 3;

    // VARIABLES
    private int type;

    // Resources
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    /**
     * Text, which says "aktualisiere Zertifikat auf User-Karte" or
     * "Zertifikat auf User-Karte"
     */
    private JLabel ivjTitleMsg = null;

    /**
     * Grid of rows: column 0 holds the optional icon, 1 the label, 2 the status icon, and 3 any
     * comment label that updateItem adds later.
     */
    private JPanel ivjItems = null;

    /**
     * Mapping Item-Typ -> CardItem.
     */
    private HashMap items = new HashMap();

    /**
     * Das Details-Feld.
     */
    private JTextArea ivjDetailsArea = null;

    /**
     * Eine Scrollbar, die das Details-Feld enthaelt.
     */
    private JScrollPane ivjScrollDetails = null;

    /**
     * Die Karten Nummer.
     */
    private String cardNr = null;

    /**
     * Button group fuer die Icons.
     */
    private ButtonGroup rbgIcons = new ButtonGroup();

    /**
     * Title vom Items-Panel.
     */
    private TitledBorder titleItems = new TitledBorder(resSE
            .getString("title_ShowCard"));

    /**
     * Title von ScrollDetails.
     */
    private TitledBorder titleDetails = new TitledBorder(resSE
            .getString("title_Details"));

    /**
     * Closes the enclosing window. updateButtons enables it only once no row is busy.
     */
    private JButton ivjOk = null;

    /**
     * Starts a background thread that calls Pin.set or Pin.change with the signature flag set to
     * true.
     */
    private JButton ivjPinSig = null;

    /**
     * Starts a background thread that calls Pin.change with the signature flag set to false. It is
     * only placed in the layout when initialize computes encPin.
     */
    private JButton ivjPinEnc = null;

    /**
     * Saves savableItem to a file. Each new icon selection disables it first, and actionPerformed
     * enables it again only when the selection qualifies.
     */
    private JButton ivjSave = null;

    /**
     * Opens savableItem in the system certificate viewer; it is enabled only when the selected
     * object is a Certificate.
     */
    private JButton ivjShow = null;

    /**
     * The row last selected by its icon while it held an object with status OK, ERR or WARN. Each
     * icon click resets it to null first. The save and show actions, the double-click listener and
     * the popup trigger all read it.
     */
    private CardItem savableItem = null;

    /**
     * Set after the first layout build, so a second initialize only swaps the rows and keeps the
     * components already placed.
     */
    private boolean initialized = false;

    /**
     * When false, updateItem drops every ZMR report, even if a ZMR row exists.
     */
    private boolean useZmr = false;

    /**
     * Shared by all icons and attached to an icon when its row receives its first object.
     */
    private DoubleClickListener doubleClickListener = new DoubleClickListener();

    /**
     * Shared by all icons and attached together with doubleClickListener.
     */
    private PopupTrigger popupTrigger = new PopupTrigger();

    /**
     * One of the ExtCard constants. It decides which rows are added, whether a progress bar
     * appears and which PIN buttons show or enable.
     */
    private int extCardType = ExtCard.UNKNOWN;

    /**
     * Stays -1 until setSlotId is called; it is passed to the PIN dialogs and to the PKCS#11
     * session in idLinkQuery.
     */
    private int mySlot = -1;

    /**
     * Set by setSigPinChangeable. When false, updateButtons never enables the signature PIN
     * button.
     */
    private boolean sigPinChangeable = true;

    // Progressbar Zeug
    private JProgressBar progress = null;

    /**
     * True in the first step of a multistep product. It leaves out the final CMS row and disables
     * the signature PIN button.
     */
    private boolean step1 = false;

    /**
     * True when the StatePanel state is STATE_ACTIVATE_STEP2. initialize(Map, Map) never sets it
     * together with step1.
     */
    private boolean step2 = false;

    /**
     * Triggers idLinkQuery on a background thread. It is visible only in READ_CARD mode and when
     * the common setting "idlink" is true.
     */
    private JButton ivjIdLink = null;

    /**
     * Source of the product lookup, the explorer tree, the "idlink" setting and the tracer.
     */
    private final CommonData commonData;

    /**
     * TitleMessage constructor comment.
     */
    public CertificatePanel(int state)
    {
        // The state passed here is the one getState later compares with STATE_ACTIVATE_STEP2 in
        // initialize(Map, Map).
        super(state, "issue");
        this.commonData = CommonData.getInstance();
        setName("CertificatePanel");
    }

    /**
     * Initialisiert das Panel anhand des Produkts, unterscheidet VSC, Server
     * und Karte.
     */
    public void initialize(final Map sigObj, final Map cardObj)
    {
        CrsProduct prod = commonData.getProduct((String) cardObj
                .get(Card.PRODUCT));
        // Because step1 also requires !step2, at most one of the two flags is true at a time.
        step2 = (getState() == STATE_ACTIVATE_STEP2);
        step1 = (prod.isMultistep && !step2);

        // This local shadows the field. VSC and server products keep STARCOS, and so does a card
        // whose token type cannot be read.
        int extCardType = ExtCard.STARCOS;

        // The card number is the CIN followed by the CSN. idLinkQuery later splits it back at
        // index 12. For example, "123456789012" plus "3456" gives "1234567890123456". If either
        // map value is null, string concatenation inserts the text "null".
        String cardNr = (String) sigObj.get(Sig.CIN)
                + (String) cardObj.get(Card.CSN);
        int cpType;
        // VSC is tested before server, so a product with both flags becomes WRITE_VSC.
        if (prod.ptVsc) {
            cpType = CertificatePanel.WRITE_VSC;
        } else if (prod.ptSrv) {
            cpType = CertificatePanel.WRITE_SRV;
        } else {
            // extCardType == 1 means we have an inserted ext card!
            cpType = CertificatePanel.WRITE_CARD;
            // The token type is read only for card products. A failure is traced, and the code
            // goes on with STARCOS.
            try {
                extCardType = Token.get().getType();
            } catch (Exception e) {
                handleException(e);
            }
            // For a WU card, the number shown comes from the explorer tree instead of the sig and
            // card maps.
            if (ExtCard.WU == extCardType) {
                // Bei insertedExtCard ist die Kartennummer eine andere!!!
                cardNr = commonData.explorer.getTreePanel()
                        .getInsertedExtCardNr();
            }
        }

        // ZMR is used only when the product has both zmrQuery and zmrOnCard set.
        initialize(cpType, cardNr, prod.zmrQuery && prod.zmrOnCard, extCardType);
    }

    /**
     * Initialisiert das Panel, unterscheidet Lesen/Schreiben.
     */
    public void initialize(int type, String cardNr, boolean useZmr,
            int extCardType)
    {
        // These two fields are assigned before the mode is checked, so a call with an invalid mode
        // still changes them.
        this.useZmr = useZmr;

        this.extCardType = extCardType;
        // The encryption PIN button is laid out for WU, UNKNOWN, ACOS, CARDOS and ACOS_ID cards. A
        // STARCOS card gets none.
        boolean encPin = (ExtCard.WU == extCardType) || (ExtCard.UNKNOWN == extCardType)
                || (ExtCard.ACOS == extCardType) || (ExtCard.CARDOS == extCardType)
                || (ExtCard.ACOS_ID == extCardType);
        // This count is the width of the full-width rows, and it is then counted down to place the
        // buttons from right to left. With encPin it is 4: OK goes to column 3, Sig PIN to 2, Enc
        // PIN to 1 and Show to 0. Without encPin it is 3: OK goes to 2, Sig PIN to 1 and Show to
        // 0.
        int buttons = 3 + (encPin ? 1 : 0);

        // Wenn bereits initialisiert, alles loeschen (anders gehts nicht).
        if (initialized) {
            // Rows are cleared before the mode is checked, so a rejected call still leaves an
            // empty item panel.
            removeAllItems();
        }

        if (CertificatePanel.READ_CARD != type &&
            CertificatePanel.WRITE_CARD != type &&
            CertificatePanel.WRITE_VSC != type &&
            CertificatePanel.WRITE_SRV != type) {
            handleException(new Exception("Invalid Type " +
                                          new Integer(type) + "for CertificatePanel"));
            return;
        }
        // type must be set before setCardNr, which picks the intro text by mode, and before the
        // button getters, which set visibility from it.
        this.type = type;
        setCardNr(cardNr);

        try {
            // The layout is built only on the first call. Whether the progress bar row exists is
            // therefore fixed by the card type passed the first time.
            if (!initialized) {
                // GridBagLayout
                setLayout(new java.awt.GridBagLayout());
                // Introtext
                int n = 0;
                // n counts the grid rows: title, items, optional progress bar, details, then the
                // button row.
                add(getTitleMsg(), new GridBagConstraints(0, n++, buttons, 1,
                        1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 6),
                        0, 0));
                // Das Items-Panel.
                add(getItems(), new GridBagConstraints(0, n++, buttons, 1, 1.0,
                        0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4),
                        0, 0));
                // Progressbar je nach Kartentyp
                if (extCardType == ExtCard.ACOS || extCardType == ExtCard.CARDOS || ExtCard.ACOS_ID == extCardType) {
                    // A progress bar row only for ACOS, CARDOS and ACOS_ID; for any other card
                    // type, tick has no effect.
                    add(getProgressBar(), new GridBagConstraints(0, n++,
                            buttons, 1, 1.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4,
                                    6), 0, 0));
                }
                // Details.
                add(getScrollDetails(), new GridBagConstraints(0, n++, buttons,
                        1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
                // Buttons
                add(getOkButton(), new GridBagConstraints(--buttons, n, 1, 1,
                        0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
                add(getSigPinButton(), new GridBagConstraints(--buttons, n, 1,
                        1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
                if (encPin) {
                    add(getEncPinButton(), new GridBagConstraints(--buttons, n,
                            1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                            GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0,
                            0));
                }
                add(getShowButton(), new GridBagConstraints(--buttons, n, 1, 1,
                        1.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
                // By now buttons has been counted down to 0. A gridwidth of 0 equals
                // GridBagConstraints.REMAINDER, so the IdLink button fills the rest of the row
                // below the other buttons.
                add(getIdlinkButton(), new GridBagConstraints(0, ++n, buttons,
                        1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));
                initialized = true;
            }

            // Dann je nach Typ einige Items...
            switch (type) {
                // Reading lists all certificate rows plus ZMR. For an UNKNOWN card, a hidden
                // CARDHOLDER row is added so that setExtCardType can reveal it once the card turns
                // out to be WU.
                case READ_CARD:
                    // The generic reading text is used only when there is no card number;
                    // otherwise setCardNr has already set a title that names the card.
                    if ((null == cardNr) || "".equals(cardNr)) {
                        ivjTitleMsg.setText(resSE.getString("msg_CertReading"));
                    }
                    addItem(new CardItem(CardItem.SIG));
                    addItem(new CardItem(CardItem.ENC));
                    addItem(new CardItem(CardItem.CA));
                    addItem(new CardItem(CardItem.ROOT));
                    addItem(new CardItem(CardItem.ZMR));
                    if (ExtCard.WU == extCardType) {
                        addItem(new CardItem(CardItem.CARDHOLDER));
                    }
                    if (ExtCard.UNKNOWN == extCardType) {
                        addItem(new CardItem(CardItem.CARDHOLDER)).setVisible(false);
                    }
                    resize();
                    break;
                // Writing to a card: the row list depends on the card type and, for ACOS, CARDOS
                // and ACOS_ID, on whether this is step 1, step 2 or a single-step run.
                case WRITE_CARD:
                    if ((null == cardNr) || "".equals(cardNr)) {
                        ivjTitleMsg.setText(resSE.getString("msg_CertWriting"));
                    }
                    // WU cards get both PIN rows and the cardholder row, and get ZMR only if it
                    // was requested.
                    if (ExtCard.WU == extCardType) {
                        addItem(new CardItem(CardItem.PIN_SIG));
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.CARDHOLDER));
                        addItem(new CardItem(CardItem.PIN_ENC));
                        addItem(new CardItem(CardItem.ENC));
                        if (useZmr) {
                            addItem(new CardItem(CardItem.ZMR));
                        }
                    } else if ((ExtCard.ACOS == extCardType) && (!step1) && (!step2)) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.CMS2));
                        addItem(new CardItem(CardItem.PIN_SIG));
                    } else if ((ExtCard.ACOS == extCardType) && (step1)) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.CMS1));
                    } else if ((ExtCard.ACOS == extCardType) && (step2)) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.CMS2));
                        addItem(new CardItem(CardItem.PIN_SIG));
                    } else if ((ExtCard.CARDOS == extCardType) && (step1)) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.CMS1));
                    } else if (ExtCard.CARDOS == extCardType) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.PIN_SIG));
                        addItem(new CardItem(CardItem.CMS));

                    } else if ((ExtCard.ACOS_ID == extCardType) && (step1)) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.CMS1));
                    } else if (ExtCard.ACOS_ID == extCardType) {
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.PIN_SIG));
                        addItem(new CardItem(CardItem.CMS));
                    } else {
                        addItem(new CardItem(CardItem.PIN_ENC));
                        addItem(new CardItem(CardItem.CCM));
                        addItem(new CardItem(CardItem.SIG));
                        addItem(new CardItem(CardItem.ENC));
                        addItem(new CardItem(CardItem.CA));
                        addItem(new CardItem(CardItem.ROOT));
                        if (useZmr) {
                            addItem(new CardItem(CardItem.ZMR));
                        }
                    }
                    // A step 1 run ends with its CMS1 row, so the closing CMS row is requested
                    // only outside step 1.
                    if (!step1) {
                        addItem(new CardItem(CardItem.CMS));
                    }
                    break;
                // VSC and server modes replace the title set by setCardNr with their own label,
                // and list a single certificate row.
                case WRITE_VSC:
                    ivjTitleMsg.setText(resSE.getString("label_CertVSC"));
                    addItem(new CardItem(CardItem.CCM));
                    addItem(new CardItem(CardItem.VSC));
                    addItem(new CardItem(CardItem.CA));
                    addItem(new CardItem(CardItem.ROOT));
                    addItem(new CardItem(CardItem.CMS));
                    break;
                case WRITE_SRV:
                    ivjTitleMsg.setText(resSE.getString("label_CertSrv"));
                    addItem(new CardItem(CardItem.CCM));
                    addItem(new CardItem(CardItem.SRV));
                    addItem(new CardItem(CardItem.CMS));
                    break;
                default:
                    break;
            }

        } catch (java.lang.Throwable ivjExc) {
            handleException(ivjExc);
        }
    }

    /**
     * Re-packs the enclosing window so that new or revealed rows get room. Before the panel sits
     * in a window, it is only repainted.
     */
    void resize()
    {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (null != w) {
            if (type == READ_CARD) {
                w.pack();
            } else {
                w.pack();
            }
        }
        repaint();
    }

    /**
     * Return the TitleMsg property value.
     * 
     * @return TitleMsg property value.
     */
    public JLabel getTitleMsg()
    {
        // Created lazily. initialize writes ivjTitleMsg directly in its switch, which works
        // because the first layout build has already called this getter.
        if (ivjTitleMsg == null) {
            try {
                ivjTitleMsg = new JLabel();
                ivjTitleMsg.setName("TitleMsg");
                ivjTitleMsg.setText("");
                ivjTitleMsg.setVisible(true);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjTitleMsg;
    }

    /**
     * Set the TitleMsg property value.
     * 
     * @param text
     *            The new value for the property.
     */
    public void setTitleMsg(String text)
    {
        // Also clears any icon, so the label shows only the new text.
        getTitleMsg().setText(text);
        getTitleMsg().setIcon(null);
        getTitleMsg().repaint();
    }

    /**
     * Set the cardNr.
     * 
     * @param cardNr
     *            The new value for the property.
     */
    private void setCardNr(String cardNr)
    {
        // A null or empty number is ignored, and the previous number and titles stay. This also
        // applies to a CARD report from updateItem.
        if (null == cardNr) {
            return;
        }
        if ("".equals(cardNr)) {
            return;
        }
        this.cardNr = cardNr;
        // The number becomes the title of the item panel's border.
        titleItems.setTitle(this.cardNr);
        // The intro text naming the card is set only in card modes; VSC and server modes keep the
        // label that initialize sets.
        if ((CertificatePanel.READ_CARD == type) ||
            (CertificatePanel.WRITE_CARD == type)) {
            setTitleMsg(MessageFormat.format(resSE
                    .getString("msg_CertOnCardX"), new Object[] { this.cardNr }));
        }
    }

    /**
     * Setzt den Kartentyp nachtraeglich beim Lesen; bei Typ 1 wird Item 10
     * sichtbar.
     */
    public void setExtCardType(int newType)
    {
        // Has an effect only in READ_CARD mode while the type is still UNKNOWN, so only the first
        // later report counts. A WU result reveals the CARDHOLDER row that initialize added
        // hidden.
        if ((CertificatePanel.READ_CARD == type) && (ExtCard.UNKNOWN == extCardType)) {
            extCardType = newType;
            if (ExtCard.WU == extCardType) {
                ((CardItem) items.get(new Integer(CardItem.CARDHOLDER))).setVisible(true);
                updateButtons(false);
                resize();
            }
        }
    }

    /**
     * Return the ItemsPanel property value.
     * 
     * @return JPanel
     */
    public JPanel getItems()
    {
        // Created lazily with a GridBagLayout; addItem and updateItem place every row component
        // into it.
        if (ivjItems == null) {
            try {
                ivjItems = new JPanel();
                ivjItems.setName("ItemsPanel");
                ivjItems.setLayout(new java.awt.GridBagLayout());
                ivjItems.setBorder(titleItems);
                ivjItems.setVisible(true);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjItems;
    }

    /**
     * Removes this panel as listener from every icon, and from every status icon whose row holds
     * an error object, because updateItem attaches a listener to a status icon only when an error
     * or warning arrives. It also removes both from the button group. The panel's components are
     * removed and the map is replaced.
     */
    private void removeAllItems()
    {

        Collection co = items.values();
        Iterator it = co.iterator();
        while (it.hasNext()) {
            try {
                CardItem myItem = (CardItem) it.next();

                if (null != myItem.icon) {
                    myItem.icon.removeActionListener(this);
                    rbgIcons.remove(myItem.icon);
                    if (null != myItem.errobj) {
                        myItem.statusicon.removeActionListener(this);
                        rbgIcons.remove(myItem.statusicon);
                    }
                }
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
            ivjItems.removeAll();
            items = new HashMap();

        }

    }

    /**
     * Fuegt ein Item in das Items-Panel ein.
     * 
     * @param newItem
     *            das neue Item
     * 
     * <br>
     *                <br>
     *                <b>INFO: </b> Ein Objekt hat alle Spalten, das Icon
     *                allerdings nur dann, wenn es vorhanden ist
     */
    private CardItem addItem(CardItem newItem)
    {
        // A null item is traced and null is returned.
        if (null == newItem) {
            handleException(new Exception("Where is the new item ?"));
            return null;
        }
        // Items are keyed by type, so a second item of the same type is traced and refused, and
        // each type has at most one row.
        if (items.containsKey(new Integer(newItem.type))) {
            handleException(new Exception("Item of type " + newItem.type +
                                          " is already in the Panel"));
            return null;
        }
        // The row index is the number of items already present. The third item added gets row 2,
        // which updateItem reuses to place its comment label in column 3.
        int itemRow = items.size();
        newItem.row = itemRow;
        items.put(new Integer(newItem.type), newItem);
        // Das Icon, falls vorhanden
        if (null != newItem.icon) {
            // Rows without an icon get no listener here. With an icon, the action command is the
            // type as a decimal string, which actionPerformed parses back into the map key.
            ivjItems.add(newItem.icon, new GridBagConstraints(0, itemRow, 1, 1,
                    0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
            rbgIcons.add(newItem.icon);
            newItem.icon.setActionCommand(new Integer(newItem.type).toString());
            newItem.icon.addActionListener(this);
        }
        // Das Label immer
        ivjItems.add(newItem.label, new GridBagConstraints(1, itemRow, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 4, 4), 0, 0));
        // Das Status-Icon immer
        ivjItems.add(newItem.statusicon, new GridBagConstraints(2, itemRow, 1,
                1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(1, 8, 0, 8), 0, 0));
        // The buttons are recomputed because the new row starts with its initial status.
        updateButtons(false);
        return newItem;
    }

    /**
     * Hole den Fortschrittsbalken, falls noetig
     */
    private JProgressBar getProgressBar()
    {
        // Created lazily and reset to 0. The progress field stays null for card types that never
        // ask for a bar, and tick then returns early.
        if (progress == null) {
            try {

                progress = new JProgressBar(SwingConstants.HORIZONTAL);

                progress.setName("Progress");
                progress.setStringPainted(true);
                progress.setString("");
                tick(0);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return progress;
    }

    /**
     * Mache den Balken voran
     * 
     * @param n
     *            Schrittweite, 0 setzt zurueck
     */
    public void tick(int n)
    {
        // Without a bar this call does nothing. A step of 0 resets the bar to 0. Any other step is
        // added and capped at 100; for example, 95 plus 10 gives 100.
        if (null == progress) {
            return;
        }

        if (0 == n) {
            progress.setValue(0);
            return;
        }
        int v = progress.getValue();
        v += n;
        if (v > 100) {
            v = 100;
        }
        progress.setValue(v);
    }

    /**
     * Aktualisiere ein Item.
     * 
     * @param itemType
     *            int
     * @param newStat
     *            int 0-Running 1-OK 2-Error 3-Cancelled 4-Warning
     */
    public void updateItem(int itemType, int newStat)
    {
        // Same as the four-argument form, without a details object and without a comment.
        updateItem(itemType, newStat, null, null);
    }

    /**
     * Aktualisiere ein Item.
     * 
     * @param itemType
     *            int
     * @param newStat
     *            int 0-Running 1-OK 2-Error 3-Cancelled 4-Warning
     */
    public void updateItem(int itemType, int newStat, Object obj)
    {
        // Same as the four-argument form, without a comment.
        updateItem(itemType, newStat, obj, null);
    }

    /**
     * Aktualisiere ein Item.
     * 
     * @param itemTypeIn
     *            int
     * @param newStatIn
     *            int 0-Running 1-OK 2-Error 3-Cancelled 4-Warning
     */
    public void updateItem(final int itemTypeIn, final int newStatIn,
            final Object objIn, final String comment)
    {

        // The whole update is queued with invokeLater, so worker threads may call it. Updates take
        // effect later on the event thread, in the order they were posted.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Baue auf VSC/Server um
                int itemType = itemTypeIn;
                int newStat = newStatIn;
                Object obj = objIn;

                // In VSC and server modes, SIG and ENC reports land on the single VSC or SRV row,
                // because these modes list no separate SIG or ENC row.
                if (((CardItem.SIG == itemType) ||
                     (CardItem.ENC == itemType)) &&
                    (CertificatePanel.WRITE_VSC == type)) {
                    itemType = CardItem.VSC;
                }
                if (((CardItem.SIG == itemType) ||
                     (CardItem.ENC == itemType)) &&
                    (CertificatePanel.WRITE_SRV == type)) {
                    itemType = CardItem.SRV;
                }

                // Der Anzeiger, wann die Kartennummern kommen
                if (CardItem.CARD == itemType) {
                    if (obj instanceof String) {
                        setCardNr((String) obj);
                    }
                    return;
                }

                //Wenn keine Zmr angefordert wurde, dann halt nicht
                if ((CardItem.ZMR == itemType) && !useZmr) {
                    return;
                }

                // Es kann nur Items geben, die auch angezeigt werden.
                if (!items.containsKey(new Integer(itemType))) {
                    return;
                }
                // Gueltigkeit des Status
                if ((CardItem.BUSY != newStat) && (CardItem.OK != newStat) && (CardItem.ERR != newStat) &&
                    (CardItem.CANCEL != newStat) && (CardItem.WARN != newStat)) {
                    handleException(new Exception("Invalid Status"));
                    return;
                }
                // Auf Personenbindung parsen
                if (CardItem.ZMR == itemType &&
                    obj instanceof byte[]) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                (byte[]) obj);
                        DERInputStream dis = new DERInputStream(bais);
                        ASN1Sequence PersonenBindung = (ASN1Sequence) (dis.readObject());
                        dis.close();
                    } catch (Exception e) {
                        newStat = CardItem.ERR;
                        obj = resSE.getString("msg_NoPersBin");
                    }
                }
                // Hole das Item
                CardItem myItem = (CardItem) items.get(new Integer(itemType));
                // Erst setStatus, dann die Kommentar-Zeile
                try {
                    // The status is set first, so the row shows its new state even when no comment
                    // or object follows.
                    myItem.setStatus(newStat);
                } catch (java.lang.Throwable ivjExc) {
                    handleException(ivjExc);
                }
                // The comment appears in bold in column 3 of the item's row and takes most of the
                // extra width because of its weight of 50.
                if (null != comment) {
                    JLabel jc = new JLabel(comment);
                    jc.setFont(jc.getFont().deriveFont(Font.BOLD));
                    ivjItems.add(jc, new GridBagConstraints(3, myItem.row, 1,
                            1, 50.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4,
                                    4), 0, 0));
                }
                // Zeige die Details an
                if (null != obj) {
                    // bei Fehler/Warnung wird das Status-Icon freigegeben
                    if ((CardItem.ERR == newStat) || (CardItem.WARN == newStat)) {
                        // On error or warning, the object is kept as errobj, and the status icon
                        // becomes clickable with the negated type as its command; for example,
                        // type 5 gives "-5", which actionPerformed reads as a status click.
                        myItem.errobj = obj;
                        rbgIcons.add(myItem.statusicon);
                        myItem.statusicon.setActionCommand(new Integer(-1 *
                                itemType).toString());
                        myItem.statusicon.addActionListener(CertificatePanel.this);
                    }
                    // Wenn erstmals ein Obj rauskommt, setze das Icon
                    if (null == myItem.obj && null != myItem.icon) {
                        rbgIcons.add(myItem.icon);
                        myItem.icon.setActionCommand(new Integer(itemType)
                                .toString());
                        myItem.icon.addActionListener(CertificatePanel.this);
                        myItem.icon.addMouseListener(popupTrigger);
                        myItem.icon.addMouseListener(doubleClickListener);
                    }

                    // Falls ok, loesche den Fehler
                    if (CardItem.OK == newStat) {
                        myItem.errobj = null;
                    }
                    // Speichere das Objekt auf alle Faelle, nur nicht wenn ich
                    // einen Fehler speichere und schon ein Objekt da ist.

                    if ((null == myItem.obj) || ((CardItem.ERR != newStat) && (CardItem.WARN != newStat))) {
                        myItem.obj = obj;
                    }
                    // Bei erstem Icon: Dann gleich anzeigen
                    if ((1 == rbgIcons.getButtonCount()) && (null != myItem.icon)) {
                        actionPerformed(new ActionEvent(myItem.icon, 0,
                                new Integer(myItem.type).toString()));
                    }
                    // Wenn noch keiner selektiert ist, diese Warnung
                    if ((null == rbgIcons.getSelection()) &&
                        (rbgIcons.getButtonCount() > 1)) {
                        titleDetails.setTitle(resSE.getString("title_Details"));
                        setDetailsArea(resSE
                                .getString("msg_CertClickObject"));
                    }
                }
                // A failed or cancelled CCM step stops the whole run: all busy rows, CMS included,
                // are marked cancelled, and the details text is cleared.
                if (CardItem.CCM == itemType) {
                    if ((CardItem.ERR == newStat) || (CardItem.CANCEL == newStat)) {
                        cancelBusyItems(true);
                        setDetailsArea("");
                    }
                }
                ivjItems.repaint();
                updateButtons(false);
            }
        });

    }

    /**
     * Legt fest, ob der Sig-PIN geaendert werden darf.
     * 
     * @param b
     */
    public void setSigPinChangeable(boolean b)
    {
        // Read by updateButtons on its next run; the button state is not refreshed here.
        sigPinChangeable = b;
    }

    /**
     * Setzt alle noch laufenden Items auf abgebrochen, z.B. bei
     * updateItem(0, 2).
     */
    public void cancelBusyItems(boolean inclCMS)
    {

        // Only BUSY rows become CANCEL. With inclCMS false, a busy CMS row stays busy, so the OK
        // button stays disabled.
        Iterator it = items.values().iterator();

        while (it.hasNext()) {
            try {
                CardItem xItem = (CardItem) it.next();
                if (CardItem.BUSY == xItem.status) {
                    if (inclCMS || CardItem.CMS != xItem.type) {
                        xItem.setStatus(CardItem.CANCEL);
                    }
                }
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        updateButtons(false);
    }

    /**
     * @return ScrollDetails the ScrollPane for the Details-Area
     */
    private JScrollPane getScrollDetails()
    {
        // Wraps the details area and carries the title border that actionPerformed renames for the
        // selected row.
        if (ivjScrollDetails == null) {
            try {
                ivjScrollDetails = new JScrollPane(getDetailsArea());
                ivjScrollDetails.setName("ScrolledDetails");
                ivjScrollDetails.setBorder(titleDetails);
                ivjScrollDetails.setVisible(true);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjScrollDetails;
    }

    /**
     * Return the DetailsArea property value.
     * 
     * @return DetailsArea property value.
     */
    private JTextArea getDetailsArea()
    {
        // The area starts with the wait text. updateButtons clears it once no row is busy, but
        // only if the text is still exactly that wait text.
        if (ivjDetailsArea == null) {
            try {
                ivjDetailsArea = new JTextArea();
                ivjDetailsArea.setName("Details");
                ivjDetailsArea.setText(resSE.getString("msg_Wait"));
                ivjDetailsArea.setLineWrap(true);
                ivjDetailsArea.setWrapStyleWord(true);

                ivjDetailsArea.setBackground(getBackground());
                ivjDetailsArea.setVisible(true);
                ivjDetailsArea.setEditable(false);
                ivjDetailsArea.setRows(2);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjDetailsArea;
    }

    /**
     * Set the DetailsArea text.
     */
    public void setDetailsArea(String text)
    {
        // The caret moves to the start so that the scroll pane shows the top of long texts.
        getDetailsArea().setText(text);
        getDetailsArea().repaint();
        getDetailsArea().setCaretPosition(0);
    }

    /**
     * Zeige ein Zertifikat mit dem Windows-Zertifikatsdialog an.
     */
    private void showSavableItem()
    {
        // Works only for certificates. The DER encoding goes to a fixed file name in the temp
        // directory, which is overwritten on each call. The file is deleted before writing and
        // again at JVM exit, then handed to the Windows rundll32 certificate viewer. Any failure
        // is traced.
        if (null != savableItem &&
            null != savableItem.obj &&
            savableItem.obj instanceof Certificate) {
            try {
                byte[] buf = ((Certificate) savableItem.obj).getEncoded();
                File f = new File(System.getProperty("java.io.tmpdir"),
                        "cert.cer");
                // Loesche 2x, einmal vor, einmal bei Beenden-Cleanup
                f.delete();
                f.deleteOnExit();

                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(buf);
                } finally {
                    fos.close();
                }

                String cmd = "rundll32.exe cryptext.dll,CryptExtOpenCER " +
                        f.getAbsolutePath();
                Runtime.getRuntime().exec(cmd);
            } catch (Exception ee) {
                handleException(ee);
            }
        }
    }

    /**
     * Ein Zertifikat mit korrektem Dateinamen retten
     */
    private void saveSavableItem()
    {
        // Requires status OK, which is stricter than selection, where ERR and WARN also enable the
        // button. The Look and Feel is switched to the system one for the file chooser and
        // restored in finally.
        if ((null != savableItem) &&
            (null != savableItem.obj) &&
            (CardItem.OK == savableItem.status)) {
            LookAndFeel lf = UIManager.getLookAndFeel();
            try {
                UIManager.setLookAndFeel(UIManager
                        .getSystemLookAndFeelClassName());
                JFileChooser fc = new JFileChooser();
                String fname;
                byte[] buf;
                // The suggested name is the card number plus a suffix per type; CA and root
                // certificates get no number. With card number "1234567890123456", a SIG row
                // suggests "1234567890123456sig.cer". ZMR is written as raw bytes. Other types
                // leave buf null, and no dialog appears.
                switch (savableItem.type) {
                    case CardItem.VSC:
                        fname = cardNr + "vsc.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.SRV:
                        fname = cardNr + "srv.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.SIG:
                        fname = cardNr + "sig.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.ENC:
                        fname = cardNr + "enc.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.CA:
                        fname = "ca.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.ROOT:
                        fname = "root.cer";
                        buf = ((Certificate) savableItem.obj).getEncoded();
                        break;
                    case CardItem.ZMR:
                        fname = cardNr + "pb.der";
                        buf = (byte[]) savableItem.obj;
                        break;
                    default:
                        fname = "";
                        buf = null;
                        break;
                }

                // Dateiname
                fc.setSelectedFile(new File(fname));
                // 0 is JFileChooser.APPROVE_OPTION, so the file is written only after the user
                // confirms.
                if ((null != buf) && (0 == fc.showSaveDialog(this))) {
                    File f = fc.getSelectedFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(buf);
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception ee) {
                handleException(ee);
            } finally {
                try {
                    // A failure while restoring the Look and Feel is ignored, so it cannot hide an
                    // earlier error.
                    UIManager.setLookAndFeel(lf);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Behandelt Klicks auf die Buttons und Item-Icons.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Buttons are matched by source first. Any other event is taken to come from a row icon
        // and is handled by its numeric action command.
        if ((null != ivjOk) && (e.getSource() == ivjOk)) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (null != w) {
                w.dispose();
            }
            return;

        }
        if ((null != ivjSave) && (e.getSource() == ivjSave)) {
            saveSavableItem();
            return;
        }
        if ((null != ivjShow) && (e.getSource() == ivjShow)) {
            showSavableItem();
            return;
        }

        if ((null != ivjPinSig) && (e.getSource() == ivjPinSig)) {
            // PIN dialogs run on their own thread so the event thread stays free. Only WRITE_CARD
            // with STARCOS uses Pin.set; every other case calls Pin.change.
            Thread pinThread = new Thread("PinChangeThread") {
                public void run()
                {
                    if ((CertificatePanel.WRITE_CARD == type) && (ExtCard.STARCOS == extCardType)) {
                        Pin.set(mySlot, true, CertificatePanel.this,
                                extCardType);
                    } else {
                        Pin.change(mySlot, true, CertificatePanel.this,
                                extCardType);
                    }
                }
            };
            pinThread.start();
            return;
        }
        if ((null != ivjPinEnc) && (e.getSource() == ivjPinEnc)) {
            Thread pinThread = new Thread("PinChangeThread") {
                public void run()
                {
                    Pin.change(mySlot, false, CertificatePanel.this,
                            extCardType);
                }
            };
            pinThread.start();
            return;
        }
        if ((null != ivjIdLink) && (e.getSource() == ivjIdLink)) {
            // The query runs off the event thread; its progress reaches the ZMR row through
            // updateItem.
            Thread idLinkThread = new Thread("IdLinkQueryThread") {
                public void run()
                {
                    idLinkQuery();
                }
            };
            idLinkThread.start();
            return;
        }

        try {
            // Both buttons are disabled before every selection, so they are enabled only for a row
            // that qualifies below.
            getSaveButton().setEnabled(false);
            getShowButton().setEnabled(false);
            // A negative command comes from a status icon, and its absolute value is the item
            // type. A non-numeric command or a type without a row ends in the catch below and is
            // traced.
            int iv = Integer.parseInt(e.getActionCommand());
            Integer i = new Integer(Math.abs(iv));
            // Negative Kommandos kommen vom Status-Icon
            boolean statClick = (iv < 0);
            CardItem myItem = (CardItem) items.get(i);
            if (!statClick) {
                titleDetails.setTitle(myItem.label.getText());
                savableItem = null;
                if (null != myItem.obj) {
                    // Ausnahme Zmr-Daten: unverstaendliche ASN1 en detail
                    // anzeigen!
                    if ((CardItem.ZMR == myItem.type) &&
                        myItem.obj instanceof byte[]) {
                        setDetailsArea(printZMR((byte[]) myItem.obj));
                    } else {
                        setDetailsArea(myItem.obj.toString());
                    }
                    // A row is selectable for saving with status OK, ERR or WARN. Show is enabled
                    // only when the object is a Certificate.
                    if (CardItem.OK == myItem.status ||
                        CardItem.ERR == myItem.status ||
                        CardItem.WARN == myItem.status) {
                        savableItem = myItem;
                        getSaveButton().setEnabled(true);
                        if (savableItem.obj instanceof Certificate) {
                            getShowButton().setEnabled(true);
                        }
                    }
                } else if (CardItem.BUSY == myItem.status) {
                    setDetailsArea(resSE.getString("msg_CertWait"));
                } else if (CardItem.CANCEL == myItem.status) {
                    // Certificate rows (VSC, SRV, SIG, ENC, CA, ROOT) get the certificate
                    // cancelled text; all other rows get the generic cancelled text.
                    if (CardItem.VSC != myItem.type &&
                        CardItem.SRV != myItem.type &&
                        CardItem.SIG != myItem.type &&
                        CardItem.ENC != myItem.type &&
                        CardItem.CA != myItem.type &&
                        CardItem.ROOT != myItem.type) {
                        setDetailsArea(resSE.getString("msg_ItemCancelled"));
                    } else {
                        setDetailsArea(resSE.getString("msg_CertCancelled"));
                    }
                } else {
                    setDetailsArea("");
                }
            } else {
                // A status click shows the stored error or warning. Without one, the previous
                // details stay and only the title changes.
                titleDetails.setTitle(myItem.label.getText() + " " +
                                      resSE.getString("msg_Status"));
                if (null != myItem.errobj) {
                    setDetailsArea(myItem.errobj.toString());
                }
            }
            repaint();
        } catch (Exception ee) {
            handleException(ee);
        }

    }

    /**
     * Return the SaveButton property value.
     * 
     * @return JButton.
     */
    public JButton getSaveButton()
    {
        // Visible only if the panel was in READ_CARD mode when this was first called;
        // updateButtons(true) can reveal it later.
        if (ivjSave == null) {
            try {
                ivjSave = new JButton(resSE.getString("label_Save"));
                ivjSave.setName("SaveButton");
                ivjSave.addActionListener(this);
                ivjSave.setEnabled(false);
                ivjSave.setVisible((CertificatePanel.READ_CARD == type));
                ivjSave.setDefaultCapable(false);
                ivjSave.setToolTipText(resSE.getString("hint_Save"));
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjSave;
    }

    /**
     * Return the ShowButton property value.
     * 
     * @return JButton.
     */
    public JButton getShowButton()
    {
        // Visibility follows the same rule as the Save button.
        if (ivjShow == null) {
            try {
                ivjShow = new JButton(resSE.getString("label_Show"));
                ivjShow.setName("ShowButton");
                ivjShow.addActionListener(this);
                ivjShow.setEnabled(false);
                ivjShow.setVisible((CertificatePanel.READ_CARD == type));
                ivjShow.setDefaultCapable(false);
                ivjShow.setToolTipText(resSE.getString("hint_Show"));
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjShow;
    }

    /**
     * Return the PinSig property value.
     * 
     * @return JButton.
     */
    public JButton getSigPinButton()
    {
        // Starts hidden outside READ_CARD mode. Enabling is left entirely to updateButtons.
        if (ivjPinSig == null) {
            try {
                ivjPinSig = new JButton(resSE.getString("label_ChangeSigPIN"));
                ivjPinSig.setName("PinButton");
                ivjPinSig.addActionListener(this);
                ivjPinSig.setEnabled(false);
                ivjPinSig.setVisible((CertificatePanel.READ_CARD == type));
                ivjPinSig.setDefaultCapable(false);
                ivjPinSig.setToolTipText(resSE.getString("hint_ChangeSigPIN"));
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjPinSig;
    }

    /**
     * Return the PinEnc property value.
     * 
     * @return JButton.
     */
    public JButton getEncPinButton()
    {
        // Created even when it is not placed in the layout, because updateButtons always sets its
        // state.
        if (ivjPinEnc == null) {
            try {
                ivjPinEnc = new JButton(resSE.getString("label_ChangeEncPIN"));
                ivjPinEnc.setName("PinButton");
                ivjPinEnc.addActionListener(this);
                ivjPinEnc.setEnabled(false);
                ivjPinEnc.setVisible((CertificatePanel.READ_CARD == type));
                ivjPinEnc.setDefaultCapable(false);
                ivjPinEnc.setToolTipText(resSE.getString("hint_ChangeEncPIN"));
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjPinEnc;
    }

    /**
     * Return the OKButton property value.
     * 
     * @return OKButton property value.
     */
    public JButton getOkButton()
    {
        // Disabled until updateButtons finds no busy row.
        if (ivjOk == null) {
            try {
                ivjOk = new JButton(resSE.getString("button_OK"));
                ivjOk.setName("OkButton");
                ivjOk.setEnabled(false);
                ivjOk.setVisible((CertificatePanel.READ_CARD == type));
                ivjOk.addActionListener(this);
                ivjOk.setDefaultCapable(true);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjOk;
    }

    /**
     * Return the IdLink-Button property value.
     * 
     * @return IdLink-Button property value.
     */
    public JButton getIdlinkButton()
    {
        // Shown only in READ_CARD mode with the "idlink" setting on; updateButtons applies the
        // same two conditions when enabling it.
        if (ivjIdLink == null) {
            try {
                ivjIdLink = new JButton(resSE.getString("button_IdlinkQuery"));
                ivjIdLink.setName("IdlinkButton");
                ivjIdLink.setEnabled(false);
                ivjIdLink.setVisible((CertificatePanel.READ_CARD == type) &&
                                     commonData.getBool("idlink", false));
                ivjIdLink.addActionListener(this);
                ivjIdLink.setDefaultCapable(true);
            } catch (java.lang.Throwable ivjExc) {
                handleException(ivjExc);
            }
        }
        return ivjIdLink;
    }

    /**
     * Wenn der Status aller Zertifikate bekannt ist, dann koennen die Buttons
     * enabled werden. Mit vis werden versteckte Buttons sichtbar gemacht.
     */
    public void updateButtons(final boolean vis)
    {
        // Runs on the event thread and scans every row: any BUSY row clears nobodyBusy, and a SIG
        // or ENC row that is not OK clears usrCertsOk.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Wenn keiner mehr arbeitet, enabled den Button
                boolean nobodyBusy = true;
                // Wenn Sig- und Enc-Zertifikat OK sind
                boolean usrCertsOk = true;
                Iterator it = items.values().iterator();
                while (it.hasNext()) {
                    CardItem xItem = (CardItem) it.next();
                    if (CardItem.BUSY == xItem.status) {
                        nobodyBusy = false;
                    }
                    if (CardItem.OK != xItem.status) {
                        if ((CardItem.SIG == xItem.type) ||
                            (CardItem.ENC == xItem.type)) {
                            usrCertsOk = false;
                        }
                    }
                }
                getOkButton().setEnabled(nobodyBusy);
                // && binds tighter than ||, so the middle term is (usrCertsOk && WRITE_CARD) ||
                // READ_CARD. In WRITE_CARD mode with SIG OK and ENC WARN, the button stays
                // disabled. In READ_CARD mode it is enabled once nobody is busy, whatever the
                // certificate status. It also requires sigPinChangeable and !step1.
                getSigPinButton().setEnabled(nobodyBusy &&
                                             (usrCertsOk &&
                                              (CertificatePanel.WRITE_CARD == type) ||
                                             (CertificatePanel.READ_CARD == type)) &&
                                             sigPinChangeable &&
                                             (!step1));
                // Follows the same rule as the signature PIN button, without the sigPinChangeable
                // and step1 conditions.
                getEncPinButton().setEnabled(nobodyBusy &&
                                             (usrCertsOk &&
                                              (CertificatePanel.WRITE_CARD == type) ||
                                             (CertificatePanel.READ_CARD == type)));
                getIdlinkButton().setEnabled(nobodyBusy &&
                                             (CertificatePanel.READ_CARD == type) &&
                                             commonData.getBool("idlink",
                                                     false));
                // For a WU card being read, the encryption PIN button is made visible here, but
                // the WU block at the end then hides it again.
                if ((ExtCard.WU == extCardType) && (CertificatePanel.READ_CARD == type)) {
                    getEncPinButton().setVisible(true);
                }
                // The initial wait text is cleared once nothing is busy; a text chosen by the user
                // stays.
                if (nobodyBusy &&
                    resSE.getString("msg_Wait")
                            .equals(getDetailsArea().getText())) {
                    setDetailsArea("");
                }
                // vis reveals the hidden buttons in write modes, and only while OK is still
                // hidden, so this happens at most once. The encryption PIN button becomes visible
                // only for ACOS.
                if (!getOkButton().isVisible() && vis) {
                    getSaveButton().setVisible(vis);
                    getShowButton().setVisible(vis);
                    getSigPinButton().setVisible(vis);
                    getEncPinButton().setVisible(vis && (ExtCard.ACOS == extCardType));
                    getOkButton().setVisible(vis);
                }
                // This runs last, so on a WU card both PIN buttons always end hidden and disabled.
                if (ExtCard.WU == extCardType) {
                    getEncPinButton().setVisible(false);
                    getEncPinButton().setEnabled(false);
                    getSigPinButton().setVisible(false);
                    getSigPinButton().setEnabled(false);
                }
            }
        });
    }

    /**
     * Zeige die Personenbindung (Zmr-Daten) lesbar an
     */
    public static String printZMR(byte[] arr)
    {
        // Expects a sequence whose index 3 is a UTF8 string and whose index 4 is a tagged object
        // holding a sequence of four UTF8 strings. These five values fill the message. Any decode,
        // cast or index failure returns an error text that includes the exception, and is traced
        // together with a dump.
        String res;
        ASN1Sequence PersonenBindung = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
            // Parse die Pers.Bin.
            DERInputStream dis = new DERInputStream(bais);
            PersonenBindung = (ASN1Sequence) (dis.readObject());
            dis.close();

            DERUTF8String issueInstant = (DERUTF8String) (PersonenBindung
                    .getObjectAt(3));
            DERTaggedObject personData = (DERTaggedObject) (PersonenBindung
                    .getObjectAt(4));

            // Name & Gebdatum

            ASN1Sequence physicalPerson = (ASN1Sequence) (personData.getObject());
            DERUTF8String registerNumber = (DERUTF8String) (physicalPerson
                    .getObjectAt(0));
            DERUTF8String givenName = (DERUTF8String) (physicalPerson
                    .getObjectAt(1));
            DERUTF8String familyName = (DERUTF8String) (physicalPerson
                    .getObjectAt(2));
            DERUTF8String dateOfBirth = (DERUTF8String) (physicalPerson
                    .getObjectAt(3));

            res = MessageFormat.format(resSE.getString("msg_ZmrDataX5"),
                    new Object[] { registerNumber.getString(),
                    givenName.getString(),
                    familyName.getString(),
                    dateOfBirth.getString(),
                    issueInstant.getString() });

        } catch (Exception e) {
            res = resSE.getString("msg_PersBinDecodeError") + '\n' + '\n' + e;
            handleException(e);
            // The parsed sequence is dumped to the trace. If that dump fails as well, the raw
            // bytes are traced as a String instead.
            try {
                CommonData.getInstance().tracer.trace(Tracer.ERROR,
                                                      DERDump.dumpAsString(PersonenBindung));
            } catch (Exception ee) {
                CommonData.getInstance().tracer.trace(Tracer.ERROR,
                                                      "Error during ASN1 Dump of " + new String(arr));
            }
        }
        return res;
    }

    /**
     * Behandle einen tieferen Fehler.
     * 
     * @param exception
     *            java.lang.Throwable
     */
    private static void handleException(Throwable exception)
    {
        // Static so that the static printZMR can use it as well. Every error in this class ends up
        // in the common tracer.
        CommonData.getInstance().tracer.traceError(exception);
    }

    /**
     * Acts on savableItem as set by the most recent icon selection, not on the icon that was
     * clicked.
     */
    class DoubleClickListener extends MouseInputAdapter {
        public void mouseClicked(MouseEvent e)
        {
            if (2 == e.getClickCount()) {
                showSavableItem();
            }
        }
    }

    /**
     * The popup trigger is checked on mouse release and saves savableItem.
     */
    class PopupTrigger extends MouseAdapter {
        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger()) {
                saveSavableItem();
            }
        }
    }

    /**
     * Must be called before a PIN change or an IdLink query, which use this slot.
     */
    public void setSlotId(int slot)
    {
        this.mySlot = slot;
    }

    /**
     * Die ZMR-IdLink-Query: Holt die Personenbindung ueber das CMS und
     * schreibt sie auf die Karte.
     */
    private void idLinkQuery()
    {
        // Collects the CIN and CSN from cardNr, the ENC RSA key, and the SIG RSA key or EC point,
        // then hands these params to CmsUpdater.updateCms with rOk and rFail. rOk reads
        // Common.BIN_DATA from that same map, a key this method never writes itself.
        final Map params = new HashMap();
        Runnable rOk = new Runnable() {
            public void run()
            {
                Session session = null;
                try {
                    String zmrData = (String) params.get(Common.BIN_DATA);
                    byte[] b = Base64.decode(zmrData.toCharArray());
                    int len = b.length;

                    // Auf feste Laenge auffuellen
                    byte[] zmrAsn1 = new byte[700];
                    // The decoded data must fit the fixed 700-byte buffer; longer data fails with
                    // both lengths in the message.
                    if (b.length > zmrAsn1.length) {
                        throw new Exception(MessageFormat.format(resSE
                                .getString("msg_ZMRDataTooLong_XX"),
                                new Object[] { new Integer(b.length),
                                new Integer(zmrAsn1.length) }));
                    }
                    // The buffer is filled with 0xFF before the copy, so 650 bytes of data leave
                    // bytes 650 to 699 as 0xFF.
                    Arrays.fill(zmrAsn1, (byte) 0xFF);
                    System.arraycopy(b, 0, zmrAsn1, 0, len);
                    // The row shows the padded data while it is being written.
                    updateItem(CardItem.ZMR, CardItem.BUSY, zmrAsn1);

                    // Personenbindung auf Karte speichern.
                    session = Pkcs11.getInstance().openSession("ZMR", mySlot,
                            true);
                    CertWriter.updateObject(CertificatePanel.this, CardItem.ZMR,
                                            session, zmrAsn1, Attribute.CKO_DATA, "PERSONENBINDUNG");

                } catch (Exception ee) {
                    // A write failure marks the ZMR row as ERR with the exception as details.
                    updateItem(CardItem.ZMR, CardItem.ERR, ee);
                    handleException(ee);

                } finally {
                    if (null != session) {
                        session.close();
                    }
                }
            }
        };
        Runnable rFail = new Runnable() {
            public void run()
            {
                // Called by the updater when the online request fails; it marks the row ERR
                // without details.
                updateItem(CardItem.ZMR, CardItem.ERR);
            }
        };
        try {
            // The row is shown busy before any checks, so every failure below turns it into ERR
            // through the catch.
            updateItem(CardItem.ZMR, CardItem.BUSY);
            // Splits the card number at index 12. A null or shorter number throws here and ends in
            // the catch.
            params
                    .put(com.hp.atrust.constants.Card.CIN, cardNr
                            .substring(0, 12));
            params.put(com.hp.atrust.constants.Card.CSN, cardNr.substring(12));
            CardItem myItem = (CardItem) items.get(new Integer(CardItem.ENC));
            // The encryption certificate must be an X509Certificate with an RSA key; anything else
            // aborts the query.
            if ((null == myItem) ||
                (null == myItem.obj) ||
                !(myItem.obj instanceof X509Certificate)) {
                throw new CrsException("ENC Cert not found");
            }
            X509Certificate cert = (X509Certificate) (myItem.obj);
            PublicKey myKey = cert.getPublicKey();
            if (!(myKey instanceof RSAPublicKey)) {
                throw new CrsException("ENC Cert has no RSA key");
            }
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) myKey;
            // BigInteger.toByteArray gives two's complement bytes, so a modulus whose top bit is
            // set gets an extra leading zero byte.
            params.put(com.hp.atrust.constants.Common.ENC_MODULUS, rsaKey
                    .getModulus().toByteArray());
            params.put(com.hp.atrust.constants.Common.ENC_EXPONENT, rsaKey
                    .getPublicExponent().toByteArray());

            myItem = (CardItem) items.get(new Integer(CardItem.SIG));
            if (null == myItem ||
                null == myItem.obj ||
                !(myItem.obj instanceof X509Certificate)) {
                throw new CrsException("SIG Cert not found");
            }
            cert = (X509Certificate) (myItem.obj);
            myKey = cert.getPublicKey();
            if (myKey instanceof RSAPublicKey) {
                rsaKey = (java.security.interfaces.RSAPublicKey) myKey;
                params.put(com.hp.atrust.constants.Common.SIG_MODULUS, rsaKey
                        .getModulus().toByteArray());
                params.put(com.hp.atrust.constants.Common.SIG_EXPONENT, rsaKey
                        .getPublicExponent().toByteArray());
            } else if (myKey instanceof EccPublicKey) {
                params.put(Common.FORMAT, Common.ECC);
                ECPoint ecPoint = extractEC(cert);
                params.put(com.hp.atrust.constants.Common.SIG_MODULUS, ecPoint
                        .getX().toBigInteger().toByteArray());
                params.put(com.hp.atrust.constants.Common.SIG_EXPONENT, ecPoint
                        .getY().toBigInteger().toByteArray());
            } else {
                throw new CrsException("SIG Cert has unknown type " +
                                       myKey.getClass());
            }

            // Online Verbindung.
            CmsUpdater
                    .updateCms(SwingUtilities.getRootPane(this).getLayeredPane(),
                            new String[] { CccpAction.ACTION_ZMR_GET },
                            new Map[] { params },
                            new String[] { resSE
                                    .getString("msg_GettingZmrData") },
                            null, new Runnable[] { rOk }, rFail, false);
        } catch (Exception ee) {
            updateItem(CardItem.ZMR, CardItem.ERR, ee);
            handleException(ee);

        }

    }

    /**
     * Hole den EC-Public-Point aus dem Zertifikat-Objekt, damit komme ich an ECC-Daten
     */
    public static ECPoint extractEC(X509Certificate cert) throws Exception
    {
        // Hole das EC-Zert
        CertificateFactory certFact = CertificateFactory.getInstance("X.509",
                "BC");

        // The certificate is parsed again by the "BC" provider, which must already be registered,
        // to get a JCEECPublicKey whose getQ returns the public point. A key of any other class
        // fails the cast.
        ByteArrayInputStream bIn = new ByteArrayInputStream(cert.getEncoded());
        java.security.cert.Certificate bcCert = certFact
                .generateCertificate(bIn);
        java.security.PublicKey ecKey = bcCert.getPublicKey();

        return ((JCEECPublicKey) ecKey).getQ();
    }

    public static byte[] fromFile(String fn) throws Exception
    {
        File f = new File(fn);

        // The buffer is sized to the file length and filled with a single read call.
        byte[] ret = new byte[(int) f.length()];
        FileInputStream fis = new FileInputStream(f);
        fis.read(ret);
        fis.close();
        return ret;

    }

    /**
     * Sets the system Look and Feel, then overrides it with BetterWindowsLookAndFeel. It then
     * builds a frame with a WRITE_CARD ACOS panel and sends a fixed sequence of updates. These
     * updates are queued on the event thread and applied in order.
     */
    public static void main(String[] args)
    {
        try {
            UIManager.setLookAndFeel(UIManager
                    .getSystemLookAndFeelClassName());
            UIManager.setLookAndFeel(new BetterWindowsLookAndFeel());

            // Test-Code.

            // Zertifikat
            String certname = "d:\\source\\encryptioncertificate.crt";
            Certificate cert1 = new X509CertificateImpl(
                    fromFile(certname));
            Certificate cert2 = new X509CertImpl(
                    fromFile(certname));
            // The BouncyCastle provider is registered before asking for the "BC" factory, which
            // would fail without it.
            Security
                    .addProvider(new BouncyCastleProvider());
            CertificateFactory certFact = CertificateFactory.getInstance(
                    "X.509", "BC");
            Certificate cert3 = certFact.generateCertificate(new ByteArrayInputStream(fromFile(certname)));

            JFrame frame = new JFrame("Test");
            CertificatePanel cp = new CertificatePanel(STATE_NULL);
            frame.setContentPane(cp);

            // With both step flags false, ACOS gets the CCM, SIG, ENC, CMS2, PIN_SIG and CMS rows
            // plus a progress bar.
            cp.initialize(CertificatePanel.WRITE_CARD, "", true,
                    ExtCard.ACOS);

            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    System.exit(0);
                }
            });
            frame.setLocation(500, 50);
            frame.show();
            frame.getInsets();
            // Insets erst nach show().
            frame.setVisible(true);
            frame.pack();

            // Callable here because main belongs to this class; the number becomes the border
            // title and the intro text.
            cp.setCardNr("1111111111112222");
            cp.updateItem(CardItem.CCM, CardItem.OK);
            cp.updateItem(CardItem.SIG, CardItem.BUSY, cert1);
            cp.updateItem(CardItem.ENC, CardItem.BUSY, cert2);
            cp.updateItem(CardItem.SIG, CardItem.OK);
            // ENC keeps cert2 as its object, and the warning text becomes errobj, reachable
            // through the status icon.
            cp.updateItem(CardItem.ENC, CardItem.WARN, "Achtung, aufpassen");
            cp.updateItem(CardItem.CMS2, CardItem.OK, cert3);
            // Ten steps of 10 take the bar from 0 to its cap of 100.
            for (int i = 0; i < 10; i++) {
                cp.tick(10);
            }
            // The error text also appears as a bold comment label next to the PIN_SIG row.
            cp.updateItem(CardItem.PIN_SIG, CardItem.ERR,
                    resSE.getString("msg_TrainingCard"),
                    resSE.getString("msg_TrainingCard"));
            cp.updateItem(CardItem.CMS, CardItem.OK);
            cp.cancelBusyItems(true);
            // Passing true reveals the buttons that were hidden because the panel is not in
            // READ_CARD mode.
            cp.updateButtons(true);
        } catch (Throwable exception) {
            System.err.println("Exception occurred in main() of javax.swing.JPanel");
            exception.printStackTrace(System.out);
        }
    }

}
