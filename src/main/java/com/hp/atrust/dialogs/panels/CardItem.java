/*
 * Holds the Swing parts of one entry on an action panel: an optional type icon, a text label
 * chosen by the type code, and a status button showing one of five states. The constructor checks
 * the type against MAX, picks the icon and label, then calls setStatus. setStatus creates the
 * status button on first use and only swaps its icon on later calls. obj carries the caller's
 * payload and is not inspected here.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.commonRes.CardIcon;
import com.hp.atrust.commonRes.Icons;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Class containing the information for a single certificate or card on an
 * action panel.
 */
public class CardItem {
    /**
     * TYPE and CARD are negative and match no icon branch or label case, so such items get an
     * empty label and no icon.
     */
    public static final int TYPE = -2;
    public static final int CARD = -1;
    public static final int CCM = 0;
    public static final int VSC = 1;
    public static final int SRV = 2;
    public static final int SIG = 3;
    public static final int ENC = 4;
    public static final int CA = 5;
    public static final int ROOT = 6;
    public static final int ZMR = 7;
    public static final int PIN_SIG = 8;
    public static final int PIN_ENC = 9;
    public static final int CARDHOLDER = 10;
    public static final int CMS = 11;
    public static final int CMS2 = 12;
    public static final int CMS1 = 13;
    /**
     * The constructor checks only this upper bound; any negative type is accepted.
     */
    public static final int MAX = CMS1;

    /**
     * The only codes setStatus accepts; any other value throws.
     */
    public static final int BUSY = 0;
    public static final int OK = 1;
    public static final int ERR = 2;
    public static final int CANCEL = 3;
    public static final int WARN = 4;

    /**
     * Shared by every status button: 4 pixels of margin and a 32x32 preferred size.
     */
    private static final Insets iconInsets = new Insets(4, 4, 4, 4);
    private static final Dimension iconDimension = new Dimension(32, 32);
    private static ResourceBundle resources = ResourceBundle.getBundle("crs");

    protected int type;
    protected JRadioButton icon;
    protected JLabel label;
    protected JRadioButton statusicon;
    protected Object obj;
    protected int status;
    // Error information belonging to this item
    protected Object errobj;
    // Row the item was added on, -1 if not yet placed on a panel
    protected int row = -1;

    public CardItem(int type) throws Exception {
        this(type, null, CardItem.BUSY);
    }

    public CardItem(int type, Object obj) throws Exception {
        this(type, obj, CardItem.BUSY);
    }

    public CardItem(int type, Object obj, int stat) throws Exception {
        // Example: type 14 throws here; type -5 passes and ends with no icon and an empty label.
        if (type > MAX)
            throw new Exception("Invalid Type " + new Integer(type) + "for CardItem");
        this.type = type;
        // Set up Cert, Personal, or Card icon
        if ((type == CARDHOLDER) || (type == ZMR)){
            icon = new JRadioButton(Icons.PERS);
            icon.setSelectedIcon(Icons.PERSS);
        }
        else if ((type == ROOT) || (type == CA) ||
            (type == VSC) || (type == SRV) ||
            (type == SIG) || (type == ENC)) {
            icon = new JRadioButton(Icons.CERT);
            icon.setSelectedIcon(Icons.CERTS);
        } else if (type == CardItem.CMS)
            icon = new JRadioButton(CardIcon.ISSUED_CARD);
        else if (type == CardItem.CMS2)
            icon = new JRadioButton(CardIcon.INITIAL_PIN_CARD);
        else if (type == CardItem.CMS1)
            icon = new JRadioButton(CardIcon.MULTISTEP1_CARD);

        // Create text label by type
        switch (type) {
        case CCM:
            label = new JLabel(resources.getString("label_CertCCM"));
            break;
        case VSC:
            label = new JLabel(resources.getString("label_CertVSC"));
            break;
        case SRV:
            label = new JLabel(resources.getString("label_CertSrv"));
            break;
        case SIG:
            label = new JLabel(resources.getString("label_CertSig"));
            break;
        case ENC:
            label = new JLabel(resources.getString("label_CertEnc"));
            break;
        case CA:
            label = new JLabel(resources.getString("label_CertCA"));
            break;
        case ROOT:
            label = new JLabel(resources.getString("label_CertRoot"));
            break;
        case ZMR:
            label = new JLabel(resources.getString("label_CertZMR"));
            break;
        case PIN_SIG:
            label = new JLabel(resources.getString("label_CertSigPin"));
            break;
        case PIN_ENC:
            label = new JLabel(resources.getString("label_CertEncPin"));
            break;
        case CARDHOLDER:
            label = new JLabel(resources.getString("label_CertCardholder"));
            break;
        case CardItem.CMS:
        case CardItem.CMS1:
        case CardItem.CMS2:
            // The three CMS types share one label; only their icons differ.
            label = new JLabel(resources.getString("label_CertCMS"));
            break;
        default:
            label = new JLabel("");
        }
        if (null != icon)
            icon.setName(label.getText());
        // Runs before obj is assigned. An invalid stat throws from here, so the constructor fails
        // and no item is created.
        setStatus(stat);
        this.obj = obj;
        errobj = null;
    }
    public void setStatus(int stat) throws Exception {
        status = stat;
        if (null == statusicon) {
            statusicon = new JRadioButton();
            statusicon.setMargin(iconInsets);
            statusicon.setPreferredSize(iconDimension);
        }
        switch (stat) {
        case BUSY:
            statusicon.setIcon(Icons.BUSY);
            break;
        case OK:
            statusicon.setIcon(Icons.OK);
            break;
        case ERR:
            statusicon.setIcon(Icons.ERR);
            break;
        case CANCEL:
            // CANCEL shows a blank icon instead of hiding the button, so the button keeps its
            // fixed preferred size.
            statusicon.setIcon(Icons.BLANK);
            break;
        case WARN:
            statusicon.setIcon(Icons.WARN);
            break;
        default:
            throw new Exception("Invalid Status " + new Integer(stat) + "for CardItem");
        }
    }
    /**
     * icon is checked for null because several types have none; the label and status button always
     * exist after construction.
     */
    protected void setVisible(boolean vis) {
        if (null != icon)
            icon.setVisible(vis);
        label.setVisible(vis);
        statusicon.setVisible(vis);
    }
}
