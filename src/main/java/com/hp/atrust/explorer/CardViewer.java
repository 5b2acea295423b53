/*
 * Opens a non-modal "show card" dialog and fills its certificate panel from the hardware token in
 * the reader, running on its own thread so the slow PKCS#11 access does not block the caller. run
 * builds and shows the dialog first, then readCardPkcs11 picks a slot, opens a session and has
 * readPkcs11Item fill each panel item by index with a certificate, a data object or a status. The
 * token label decides which items are read, and wuCard records the result. On any failure the
 * dialog is disposed and the error is passed to the tracer, and the session is closed in every
 * case.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.crs.Registration;
import com.hp.atrust.dialogs.panels.CertificatePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.HotKey;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Attribute;
import com.hp.pkcs11.ObjectHandle;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Pkcs11Exception;
import com.hp.pkcs11.Session;
import com.hp.pkcs11.TokenInfo;
import com.id2tech.security.x509.X509CertificateImpl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Do slow stuff in separate thread.
 */
class CardViewer extends Thread
{

    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    private static CommonData commonData = CommonData.getInstance();

    private CertificatePanel p = null;
    private JDialog dlg = null;

    /**
     * Default constructor.
     */
    public CardViewer() {
        super("CardViewerThread");
    }

    /**
     * Set during readCardPkcs11 when the token label maps to the WU card type.
     */
    boolean wuCard=false;

    public void run() {
        SignatoryExplorer se = commonData.explorer;
        p = new CertificatePanel(0);
        dlg = new JDialog(se, resSE.getString("title_ShowCard"), false);
        dlg.setName("ShowCard Dialog");
        dlg.getContentPane().add(p);
        // Centres a 255x400 dialog on the screen, clamped at 0. On a 1920-wide screen at x 0, x =
        // (1920 - 255) / 2 = 832.
        Dimension d = new Dimension(255, 400);
        Rectangle r = new Rectangle(se.getToolkit().getScreenSize());
        int x = Math.max((r.width - d.width) / 2 + r.x, 0);
        int y = Math.max((r.height - d.height) / 2 + r.y, 0);
        dlg.setBounds(x, y, d.width, d.height);
        // The card number typed in the explorer is shown until the token's serial replaces it.
        String cardNr = se.getCardNumber().getText();
        p.initialize(0, cardNr, true, -1);
        dlg.getRootPane().setDefaultButton(p.getOkButton());
        dlg.setVisible(true);

        // Runs on this thread after the dialog is visible, so the user sees the panel while items
        // are still being read.
        readCardPkcs11();

        HotKey.close(p);
    }


    private void readCardPkcs11() {
        Session session = null;
        Pkcs11 pkcs11 = null;
        try {
            commonData.tracer.trace(Tracer.DEBUG, "Looking for pkcs11 slots...");
            int mySlot = -1;
            pkcs11 = Pkcs11.getInstance();
            pkcs11.initialize(null);
            int[] slots = pkcs11.getSlotList(true);
            commonData.tracer.trace(Tracer.DEBUG, slots.length + " slots with tokens found");

            // Takes hardware slots that have a token present, excluding the Crs RO slot. If
            // several slots qualify, the last one in the list wins.
            for (int i = 0; i < slots.length; i++) {
                if (pkcs11.getSlotInfo(slots[i]).isHwSlot()
                    && pkcs11.getSlotInfo(slots[i]).isTokenPresent()
                    && (slots[i] != Crs.getInstance().getRoSlot()))
                    mySlot = slots[i];
            }

            // Thrown into the outer catch, which disposes the dialog and reports the message.
            if (mySlot == -1)
                throw new CrsException(resSE.getString("msg_NoCard"));

            p.setSlotId(mySlot);

            TokenInfo ti = pkcs11.getTokenInfo(mySlot);
            commonData.tracer.trace(Tracer.DEBUG,
                                    "Hardware " + pkcs11.getSlotInfo(mySlot) + " contains " + ti.toString());

            session = pkcs11.openSession("VIE", mySlot, false);

            // Just for debugging: trace class, label and value of all
            // certificate and data objects on the card
            if (commonData.tracer.getTraceLevel() >= Tracer.PKCS11) {
                try {
                    Attribute[] attrs = {
                        new Attribute(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE),
                        new Attribute(Attribute.CKA_CLASS, Attribute.CKO_DATA)
                    };
                    
                    for (int attrIdx = 0; attrIdx < attrs.length; attrIdx++) {
                        ObjectHandle[] handles = session.findObjects(new Attribute[]{attrs[attrIdx]});
                        for (int handleIdx = 0; handleIdx < handles.length; handleIdx++) {
                            Attribute[] values = session.getAttributeValue(handles[handleIdx], 
                                    new int[]{Attribute.CKA_CLASS, Attribute.CKA_LABEL, Attribute.CKA_VALUE});
                            for (int valueIdx = 0; valueIdx < values.length; valueIdx++) {
                                if (null == values[valueIdx]) {
                                    commonData.tracer.trace(Tracer.DEBUG, "Attribute " + valueIdx + " is null");
                                }
                                else {
                                    commonData.tracer.trace(Tracer.DEBUG, values[valueIdx].toString());
                                }
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    commonData.tracer.traceError(t);
                }
            }

            String cardNr = ti.serialNumber;
            int cardType = ExtCard.type(ti.label);
            wuCard=ExtCard.WU==cardType;
            boolean bankCard = ExtCard.ACOS==cardType;
            // A serial equal to this fixed zero string marks the card as empty.
            boolean emptyCard = "0000000000000000".equals(cardNr);
            
            if (wuCard)
                p.setExtCardType(ExtCard.WU);
            // On an empty bank card, the chip number read through the session replaces the serial.
            // If that read fails, the zero serial is kept.
            if (emptyCard){
                p.setSigPinChangeable(false);
                if (bankCard){
                    try {
                         cardNr=Registration.getChipNr(session);
                    } catch (Exception e){
                        e.printStackTrace(System.out);
                    }
                }
            }
            p.updateItem(-1, 1, cardNr);
            p.setTitleMsg(MessageFormat.format(resSE.getString("msg_CardContainsXX"),
                                               new Object[]{ti.label, ti.model}));

            
            // Both certificate reads run, because |= does not short-circuit. foundCert is true if
            // either certificate has a value.
            boolean foundCert = readPkcs11Item(p, session, Attribute.CKO_CERTIFICATE, "C.CH.SIG", 3);

            foundCert |= readPkcs11Item(p, session, Attribute.CKO_CERTIFICATE, "C.CH.EKEY", 4);
            
            // WU and bank cards skip the two CA certificate reads and mark those items with state
            // 3 instead.
            if (wuCard || bankCard) {
                p.updateItem(5, 3);
                p.updateItem(6, 3);
                
            } else {
                readPkcs11Item(p, session, Attribute.CKO_CERTIFICATE, "C.CA.DS", 5);
                readPkcs11Item(p, session, Attribute.CKO_CERTIFICATE, "C.RCA.DS", 6);
            }
            
            if (bankCard && emptyCard) {
                p.updateItem(7, 3);
            } else {
                readPkcs11Item(p, session, Attribute.CKO_DATA, "PERSONENBINDUNG", 7);
            }
            // Item 10 is read only for WU cards. Other cards get state 3.
            if (wuCard) {
                readPkcs11Item(p, session, Attribute.CKO_DATA, "EF_GDO", 10);
            } else {
                p.updateItem(10, 3);
            }
            // The "card empty" text is shown only when the serial is the zero serial and neither
            // holder certificate was found.
            if (emptyCard && ! foundCert) {
                p.setDetailsArea(resSE.getString("msg_CardEmpty"));
            }
        }
        catch (Throwable t) {
            // no dlg on error msg
            dlg.dispose();
            commonData.tracer.handleError(t);
        }
        finally {
            if (null != session) session.close();
        }

    }

    /**
     * Reads the object of the given class and label and shows it in the given panel item.
     * @return true if the object value was found
     */
    boolean readPkcs11Item(CertificatePanel panel, 
                           Session session, 
                           int oClass,
                           String oLabel,
                           int itemIndex)
    {
        // Searches by class and label together, and requires exactly one match. Zero or several
        // matches take the "not found" branch, which for item 7 uses the cancelled message.
        boolean found = false;
        try {
            Attribute[] attrs = new Attribute[2];

            attrs[0] = new Attribute(Attribute.CKA_CLASS, oClass);

            attrs[1] = new Attribute(Attribute.CKA_LABEL, oLabel);

            ObjectHandle[] handles = session.findObjects(attrs);
            if (null != handles && 1 == handles.length) {
                commonData.tracer.trace(Tracer.DEBUG, oLabel + " found");

                Attribute[] atb = null;
                // A failed value read is only traced. atb stays null, so the object counts as not
                // found.
                try{
                    atb = session.getAttributeValue(handles[0], 
                    		new int[]{Attribute.CKA_VALUE});
                } catch (Throwable tt){
                    commonData.tracer.trace(Tracer.DEBUG,oLabel + ": " + tt);
                }

                found = (null != atb && 1 == atb.length  
                         && null != atb[0] && null != atb[0].getValue());
                commonData.tracer.trace(Tracer.DEBUG, 
                					  oLabel + ((found) ? "" : " nicht") + " gefunden: " 
                					  + ((found) ? atb[0].toString() : ""));

                // Item 7 shows the raw data value, item 10 is parsed as a length-prefixed string,
                // and every other index is shown as an X.509 certificate.
                switch (itemIndex) {
                case 7 :
                    if (found)
                        panel.updateItem(itemIndex, 1, atb[0].getValue());
                    else
                        panel.updateItem(itemIndex, 2,
                                         resSE.getString("msg_CertZmrCancelled"));
                    break;
                case 10 :
                    byte[] data = found ? atb[0].getValue() : null;
                    if (found) {
                        try{
                            // For example, with data[1] = 2, off is 7, len is data[6], and the
                            // text is taken from data[7] onwards for len bytes. Any index or
                            // length error marks the item as not found.
                            int off = data[1] + 4 + 1; // Expected Tag nr and data length = 4 bytes
                            int len = data[off - 1];
                            panel.updateItem(itemIndex, 1,
                                             new String(data, off, len));
                         }
                         catch (Throwable t){
                             found = false;
                         }
                    }
                    
                    if (!found) {
                        panel.updateItem(itemIndex, 2,
                                         resSE.getString("msg_CertNotFound"));
                    }
                    break;
                default:
                    if (found)
                        panel.updateItem(itemIndex, 1, new X509CertificateImpl(atb[0].getValue()));
                    else
                        panel.updateItem(itemIndex, 2,
                                         resSE.getString("msg_CertNotFound"));
                }

            } else {
                commonData.tracer.trace(Tracer.DEBUG, oLabel + " not found");
                panel.updateItem(itemIndex, 2, 
                                 resSE.getString((7 == itemIndex) 
                                                 ? "msg_CertZmrCancelled" 
                                                 : "msg_CertNotFound"));
            }
        }
        catch (Exception e) {
            // A CKR_ATTRIBUTE_TYPE_INVALID failure shows the "not found" text without a trace. Any
            // other failure is traced and its message is shown in the item.
            if (e instanceof Pkcs11Exception && ((Pkcs11Exception)e).getCode() == Pkcs11Exception.CKR_ATTRIBUTE_TYPE_INVALID) { 
                panel.updateItem(itemIndex, 2, resSE.getString("msg_CertNotFound"));
            }
            else {
                commonData.tracer.traceError(e);
                panel.updateItem(itemIndex, 2, e.getMessage());
            }
        }
        
        return found;
    }
}
