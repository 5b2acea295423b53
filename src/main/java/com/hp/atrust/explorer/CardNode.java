/*
 * Wraps one card's key/value map as an explorer tree node and derives everything shown for it from
 * that map and the card's product configuration. setMap fills missing limit and currency from the
 * product and rebuilds the child nodes (one text node, scan images, and optional ID and contract
 * images). treeString and toString build labels, while getIcon and getToolTipText choose an icon
 * and a status text from the card status and certificate validity dates. Those date checks compare
 * against DATE_TODAY, which is captured once in the constructor, so a node keeps the day on which
 * it was created.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.commonRes.CardIcon;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.tools.MessageFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * TreeNode for Cards
 */
public class CardNode extends MapNode {
    
    /**
     * Fixes DATE_TODAY at the last millisecond of the current day. A "yyyyMMdd" value parses to
     * the start of its day, so only a date from tomorrow on is later than this value. For example,
     * a certificate whose valid-to day is today counts as expired, while one ending tomorrow does
     * not.
     */
    public CardNode(){
        super();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        DATE_TODAY = cal.getTime();
    }
    
    protected Date DATE_TODAY;
    
    /**
     * Yields "CSN chip-version product-name". The version part and its space are skipped when the
     * version text is empty. When the product lookup fails, the result keeps a trailing space
     * after the CSN.
     */
    public String treeString() {
        String csn= (String) map.get(Card.CSN);
        if (null == csn)
            return resSE.getString("msg_MissingCardSeqNr");
        // Built from the chip version and the external card type entries, either of which may be
        // absent from the map.
        ChipVers cv = new ChipVers((String) map.get(Card.CHIP_VERS),(String) map.get(Card.EXT_CARD_TYPE));
        String cvs = cv.toString();
        CrsProduct prod = getProduct();
        String ret = csn+" ";
        if (cvs.length()>0)
            ret += cv.toString()+" ";
        if (null != prod)
            ret += prod.name;
        return ret;
    }
    /**
     * Joins CIN and CSN with no separator, for example "123" + "45" gives "12345". The message
     * text is returned if either value is absent.
     */
    public String toString() {
        String cin= (String) map.get(Card.CIN);
        String csn= (String) map.get(Card.CSN);
        if (null != cin && null != csn) 
            return cin+csn;
        else 
            return resSE.getString("msg_MissingCardSeqNr");
    }

    /**
     * Constructs CardNode from given key value Map.
     */
    public CardNode(Map keyValues) {
        // Must run first so DATE_TODAY is set before setMap builds the children.
        this();
        setMap(keyValues);
    }

    /**
     * Stores the given map itself rather than a copy, so defaults put here are visible to the
     * caller's map.
     */
    public void setMap(Map keyValues) {
        map = keyValues;
        // Clears old children so that calling setMap again does not stack duplicate text or image
        // nodes.
        removeAllChildren();
        CrsProduct p = getProduct();
        // With no product, the error goes to the tracer, and the node is left with its map and no
        // children.
        if (null == p){
            // do not crash if a card has a not configured Product code
            String msg = ResourceBundle.getBundle("crs").getString("msg_ProductUndefined");
            CommonData.getInstance().tracer.handleError(new Exception(msg));
        } else {
            // If either value is missing, both limit and currency are overwritten, so the two
            // always come from the same product entry.
            if (null == map.get(Card.MONETARY_LIMIT) 
                    || null == map.get(Card.CURRENCY)){
                // set Limit and Currency from product tables
                map.put(Card.MONETARY_LIMIT,p.transactionLimit);
                map.put(Card.CURRENCY, p.transactionCurrency);
            }
            if (p.getCustomFieldCount() > 0) {
                // A single text node stands for all custom fields, however many there are.
                add(new TextNode());
            }
            if (p.scanRegImageCount > 0) {
                // Assumes getScanRegImages() holds at least scanRegImageCount entries, one image
                // node each.
                for (int i = 0; i < p.scanRegImageCount; i++) {
                    add(new ImageNode(p.getScanRegImages()[i]));
                }
            }
            // The ID and contract image nodes are added only when showActImages allows it, and
            // each one also depends on its own product flag.
            if (showActImages(map)) { 
                if (p.scanId)
                    add(new ImageNode("IMID"));
                if (p.scanContract)
                    add(new ImageNode("IMPF"));
            }
        }
    }
    
    /** True if all images are configured to be shown or the card's action mask has bit 0x800000 set. */
    private boolean showActImages(Map m) {
        boolean ret = commonData.getBool("images.all", false);
        if (!ret) {
        	// The Actions value is a decimal string. For example, "8388608" equals 0x800000 and
        	// sets the result true. A value that is not a number is ignored silently and leaves
        	// the result false.
        	String actions = (String) m.get("Actions");
        	if (actions != null) {
        		int actionMask = 0;
        		try {
        			actionMask = Integer.parseInt(actions);
        			ret = (0 != (actionMask & 0x800000));
        		} catch (NumberFormatException e) {
        		}
        	}
        }
        return ret;
    }
    
    /**
     * return a cloned and cleaned up Map for a new card.
     * @param thisRA
     */
    public Map getClonedMapForNewCard(boolean thisRA){
        // Requires the node map to be a HashMap. The clone is shallow, and removals below change
        // only the copy, not this node's map.
        Map cardObj = (Map) ((HashMap)getMap()).clone();
        // For this RA, the copied RA code and branch are replaced by the current session's values.
        if (thisRA){
            cardObj.put(Card.RA_CODE, commonData.raCode);
            cardObj.put(Card.RA_BRANCH, commonData.raBranch);
        }
        // remove management data not entered by user
        cardObj.remove(Card.EXT_CARD_NR);
        cardObj.remove(Card.EXT_CARD_TYPE);
        cardObj.remove(Card.APPLICATION_DATE);
        cardObj.remove(Card.SCAN_OK);
        cardObj.remove(Card.REPLACED_BY_CARDSEQNR);
        cardObj.remove(Card.SIGN_CERT_SER_NR);
        cardObj.remove(Card.ENCR_CERT_SER_NR);
        cardObj.remove("Actions");
        return(cardObj);
    }
    
    public CrsProduct getProduct() {
        // Returns null when the product code has no configured entry. Callers such as setMap and
        // the icon code check for that.
        return CommonData.getInstance().getProduct(getValue(Card.PRODUCT));
    }
    
    /**
     * Get the action mask of this card.
     * @return the parsed "Actions" value, or -1 if it is missing or not a number.
     */
    public int getActions() {
        // The result is -1 both when Actions is absent and when it does not parse, but only a
        // parse failure is traced.
        int actionMask = -1;
        String actions = getValue("Actions");
        if (actions != null) {
            try {
                actionMask = Integer.parseInt(actions);
            }
            catch (NumberFormatException x) {
                commonData.tracer.traceError(x);
            }
        }
        return actionMask;
    }        
                
    /**
     * For an issued card, an expired signature certificate is still shown as issued while the
     * encryption certificate is valid after today. After that, the checks for upload, PIN and step
     * run in order, and each one overrides the previous. For example, SCAN_OK "0", PIN_SET "0" and
     * STEP "1" give MULTISTEP1_CARD. A parse failure is traced, and the icon chosen up to that
     * point is returned.
     */
    public ImageIcon getIcon() {
        String status=getValue(Card.CARD_STATUS);
        if (CardStatus.ISSUED.equals(status)){
            ImageIcon icon = CardIcon.ISSUED_CARD; // this card is valid ...
            try {
                String s = getValue(Card.SIGN_CERT_VALID_TO);
                if (null != s && 0 != s.length()) {
                    Date d = DATEFORMAT.parse(s);
                    if (DATE_TODAY.after(d)) // signature cert expired
                        icon = CardIcon.EXPIRED_CARD;
                }
                // The comparison with == works because icon is only ever assigned these CardIcon
                // constants.
                if (CardIcon.EXPIRED_CARD == icon){
                    // if sign is expired but encr active, show ISSUED-ICON
                    String s1 = getValue(Card.ENCR_CERT_VALID_TO);
                    if (null != s1 && 0 != s1.length()) {
                        Date d = DATEFORMAT.parse(s1);
                        if (DATE_TODAY.before(d)) // encryption cert valid
                            icon = CardIcon.ISSUED_CARD;
                    }
                }
                if (CardIcon.ISSUED_CARD == icon) { 
                    // if the card is still valid, check further ...
                    String s1 = getValue(Card.SCAN_OK);
                    if ("0".equals(s1)) // not uploaded
                        icon = CardIcon.NOTUPLOADED_CARD;
                    s1 = getValue(Card.PIN_SET);
                    if ("0".equals(s1)) // initial pin
                        icon = CardIcon.INITIAL_PIN_CARD;
                    s1 = getValue(Card.STEP);
                    if ("1".equals(s1)) // multistep
                        icon = CardIcon.MULTISTEP1_CARD;
                }
            } catch (Throwable t){
                commonData.tracer.traceError(t);
            }
            return icon;
        } else if (CardStatus.INITIALIZED.equals(status)){
            // check if images missing 
            String s = getValue(Card.SCAN_OK);
            if ("0".equals(s)) // not uploaded
                return CardIcon.IMAGES_MISSING_CARD;
            else
            return CardIcon.INITIALIZED_CARD;
        } else if (CardStatus.IN_PRODUCTION.equals(status))
            return CardIcon.IN_PRODUCTION_CARD;
        else if (CardStatus.PRODUCED.equals(status))
            return CardIcon.PRODUCED_CARD;
        else if (CardStatus.PENDING.equals(status))
            return CardIcon.PENDING_CARD;
        else if (CardStatus.CANCELLED.equals(status)){
            // A missing or unparsable cancel date leaves cancelDate null, which yields the plain
            // cancelled icon. A cancel day from tomorrow on yields the future-cancel icon.
            Date cancelDate = null;
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); 
                cancelDate = df.parse(getValue(Card.CANCEL_OF_SERV_DATE));
            } catch (Throwable e){}
            if (null != cancelDate && cancelDate.after(DATE_TODAY))
                return CardIcon.CANCELLED_IN_FUTURE_CARD;
            else
            return CardIcon.CANCELLED_CARD;
        } else if (CardStatus.CANCELLED_AND_REVOKED.equals(status))
            return CardIcon.CANCELLED_AND_REVOKED_CARD;
        else if (CardStatus.SUSPENDED.equals(status))
            return CardIcon.SUSPENDED_CARD;
        else if (CardStatus.REVOKED.equals(status))
            return CardIcon.REVOKED_CARD;
        else if (CardStatus.CARD_PICK_UP.equals(status)) {
            // check if the inserted card is our card or a SoftCert to decide this icon ...
            TreePanel tp = CommonData.getInstance().explorer.getTreePanel();
            // A soft-certificate product always shows as ready for pick-up. A card product shows
            // so only when both CIN and CSN match the card inserted in the tree panel, and
            // otherwise it shows as produced.
            CrsProduct pd = getProduct();
            boolean smc = null != pd && pd.ptCard;
            smc = smc && getValue(Card.CIN).equals(tp.getInsertedCin());
            smc = smc && getValue(Card.CSN).equals(tp.getInsertedCsn());
            if ((null != pd && pd.ptSoftCert) || smc) // inserted card is our card or a SoftCert ...
                return CardIcon.PICK_UP_CARD;
            else
                return CardIcon.PRODUCED_CARD;
        } else if (CardStatus.UNCONFIRMED.equals(status))
            return CardIcon.UNCONFIRMED_CARD;
        else
            return CardIcon.UNKNOWN_CARD;
    }
    /**
     * Create the tooltip text
     * @param iconTip if true tooltip is for Icon otherwise for text
     */
    public String getToolTipText(boolean iconTip) {
        StringBuffer strBuff = new StringBuffer();

        if (!iconTip) {
            String tmp = getValue(Card.ENGRAVURE_LINE1);
            if (null != tmp && 0 < tmp.trim().length()) {
                strBuff.append(tmp);
                tmp = getValue(Card.ENGRAVURE_LINE2);
                if (null != tmp && 0 < tmp.trim().length()) {
                    strBuff.append(", ");
                    strBuff.append(tmp);
                }
                return strBuff.toString();
            } else {
                tmp = getValue(Card.PSEUDONYM);
                if (null != tmp && 0 < tmp.trim().length()) 
                    return tmp;
                else 
                    tmp = getValue(Card.EMAIL_ADDRESS);
                return tmp;
            }
        }

        // iconTip==true

        String status = getValue(Card.CARD_STATUS);
        // The replacement CSN is appended to the pending, revoked, and cancelled-and-revoked texts
        // when it is not empty.
        String repl = getValue(Card.REPLACED_BY_CARDSEQNR);
        
        if (CardStatus.ISSUED.equals(status)) {
            // The key and the two date fields chosen here are filled into the resource text at the
            // end. An expired signature certificate picks the expired text and skips the upload,
            // PIN and step checks.
            String ttid = STATUS_CERTS_ISSUED;
            String ttdt0 = Card.SIGN_CERT_VALID_FROM;
            String ttdt1 = Card.SIGN_CERT_VALID_TO;
            try {
                String s = getValue(Card.SIGN_CERT_VALID_TO);
                if (null != s && 0 != s.length()) {
                    Date d = DATEFORMAT.parse(s);
                    if (DATE_TODAY.after(d)) // signature cert expired
                        ttid = STATUS_CERTS_EXPIRED;
                }
                // The comparison by reference holds because ttid is only assigned from these same
                // fields.
                if (STATUS_CERTS_ISSUED == ttid) { 
                    // if cert/encr are not expired, check further ...
                    String s1 = getValue(Card.SCAN_OK);
                    if ("0".equals(s1)) // not uploaded
                        ttid = STATUS_NOT_UPLOADED;
                    s1 = getValue(Card.PIN_SET);
                    if ("0".equals(s1)) // initial pin
                        ttid = STATUS_INITIALPIN;
                    s1 = getValue(Card.STEP);
                    if ("1".equals(s1)) { // multistep
                        ttid = STATUS_MULTISTEP1;
                        // For the multistep case, both dates shown are switched to the encryption
                        // certificate's validity.
                        ttdt0 = Card.ENCR_CERT_VALID_FROM;
                        ttdt1 = Card.ENCR_CERT_VALID_TO;
                    }
                }
                CrsProduct p = getProduct();
                // For products flagged ptNoCardNoCert, the "valid since" text replaces whatever
                // was chosen above, and the application date becomes its first date.
                if (null != p){
                    if (p.ptNoCardNoCert){
                        ttid = STATUS_VALID;
                        ttdt0 = Card.APPLICATION_DATE;
                    }
                }
            } catch (Throwable t){
                commonData.tracer.traceError(t);
            }
            return MessageFormat.format(
                    resSE.getString(ttid), 
                    new Object[]{ getDate(ttdt0), getDate(ttdt1)}); 
        } else if (CardStatus.INITIALIZED.equals(status)) {
            // check if images missing 
            String s=getValue(Card.SCAN_OK); 
            if ("0".equals(s)) // not uploaded
                return MessageFormat.format(resSE.getString("status_ImageMissingX"),new Object[]{getDate(Card.APPLICATION_DATE)});
            else
                return MessageFormat.format(resSE.getString("status_InitializedX"),new Object[]{getDate(Card.APPLICATION_DATE)});
        } else if (CardStatus.IN_PRODUCTION.equals(status))
            return MessageFormat.format(resSE.getString("status_InProductionX"),new Object[]{getDate(Card.APPLICATION_DATE)});
        else if (CardStatus.PRODUCED.equals(status))
            return MessageFormat.format(resSE.getString("status_ProducedX"),new Object[]{getDate(Card.APPLICATION_DATE)});
        else if (CardStatus.PENDING.equals(status))
            return MessageFormat.format(resSE.getString("status_ReplacementPendingX"),new Object[]{repl});
        else if (CardStatus.CANCELLED.equals(status))
            return MessageFormat.format(resSE.getString("status_CardCancelledX"),new Object[]{getDate(Card.CANCEL_OF_SERV_DATE)});
        else if (CardStatus.CANCELLED_AND_REVOKED.equals(status))
            return MessageFormat.format(
                    resSE.getString("status_CardCancelledAndRevokedXX"),
                    new Object[]{getDate(Card.CANCEL_OF_SERV_DATE),getDate(Card.REVOCATION_DATE)}) 
                    + (repl==null || repl.length()<=0 ? "" 
                      : ". "+MessageFormat.format(resSE.getString("status_ReplacementPendingX"),new Object[]{repl}));
        else if (CardStatus.SUSPENDED.equals(status))
            return MessageFormat.format(resSE.getString("status_CardSuspendedX"),new Object[]{getDate(Card.REVOCATION_DATE)});
        else if (CardStatus.REVOKED.equals(status))
            return MessageFormat.format(resSE.getString("status_CardRevokedX"),new Object[]{getDate(Card.REVOCATION_DATE)})
                    + (repl==null || repl.length()<=0 ? "" 
                      : ". "+MessageFormat.format(resSE.getString("status_ReplacementPendingX"),new Object[]{repl}));
        else if (CardStatus.CARD_PICK_UP.equals(status)) {
            // if this is for another card than the inserted card we must show PRODUCED_CARD_TT ...
            TreePanel tp = CommonData.getInstance().explorer.getTreePanel();
            CrsProduct pd = getProduct();
            boolean smc = null != pd && pd.ptCard;
            smc = smc && getValue(Card.CIN).equals(tp.getInsertedCin());
            smc = smc && getValue(Card.CSN).equals(tp.getInsertedCsn());
            if ((null != pd && pd.ptSoftCert) || smc) // inserted card is our card or a SoftCert ...
                return MessageFormat.format(resSE.getString("status_CardPickUpX"),new Object[]{getDate(Card.APPLICATION_DATE)});
            else
                return MessageFormat.format(resSE.getString("status_ProducedX"),new Object[]{getDate(Card.APPLICATION_DATE)});
        } else if (CardStatus.UNCONFIRMED.equals(status))
            return MessageFormat.format(resSE.getString("status_UnconfirmedX"),new Object[]{getDate(Card.SIGN_CERT_VALID_FROM)});
        else
            return MessageFormat.format(resSE.getString("status_UnknownX"),new Object[]{getDate(Card.APPLICATION_DATE)});
    }
    
    /**
     * An empty or missing application date shows the "today" resource text. Any other date is
     * parsed as "yyyyMMdd" and reformatted in the default locale's date style. A missing or
     * unparsable value becomes "?".
     */
    private Object getDate(String s) {
        Object d=null;
        if (Card.APPLICATION_DATE.equals(s) && (null == getValue(s) || "".equals(getValue(s))))
            return resSE.getString("status_today");
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            d = df.parse(getValue(s));
            d=DateFormat.getDateInstance().format(d);
        } catch (Throwable t){
            d="?";
        }
        return d;
    }
    
    /**
     * Shared by getIcon and getToolTipText for certificate validity dates.
     */
    protected SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * The following fields are resource keys for the issued-card tooltip. getToolTipText compares
     * against these exact field values.
     */
    protected String STATUS_CERTS_ISSUED =  "status_CertsIssuedXX";
    protected String STATUS_CERTS_EXPIRED = "status_CertsExpiredXX";
    protected String STATUS_NOT_UPLOADED =  "status_NotUploadedXX";
    protected String STATUS_INITIALPIN =    "status_InitialPinXX";
    protected String STATUS_VALID=          "status_ValidSinceX";
    protected String STATUS_MULTISTEP1=     "status_MultiStep1XX";

}
