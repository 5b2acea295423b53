/*
 * Static helpers that send single CCCP requests to the CMS and turn the replies into Java values:
 * a decoded document, the set of products an RA branch may handle, and the card identifier behind
 * an external card number. Each one builds a request with the session's RA code and branch from
 * the shared CommonData and sends it through its dispatcher. A bad return value becomes an
 * exception. Product rights are cached in CommonData.productRights, so only the first lookup for
 * each RA code and branch reaches the server.
 */
package com.hp.atrust.cmsUtil;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.common.Base64;
import com.hp.atrust.common.Product;
import com.hp.atrust.common.StringFormat;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.Common;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.explorer.CommonData;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class CmsFetcher {
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
    private static CommonData commonData = CommonData.getInstance();

    /**
     * Reads the first hit of the reply and Base64-decodes its BIN_DATA field. If format is not
     * null, the reply's FORMAT field is appended to it as a second result. Returns null when the
     * reply has no first hit. CSN and docFormat are sent only when they are not null.
     */
    public static byte[] getDocument(String cccpAction, String myCIN, String myCSN, String docType, StringBuffer format, String docFormat) throws Exception {

        byte[] ret = null;
        CccpRequest req = new CccpRequest(cccpAction, commonData.raCode, commonData.raBranch);
        req.addUpdateValue(Card.CIN, myCIN);
        if (null != myCSN) {
            req.addUpdateValue(Card.CSN, myCSN);
        }
        req.addUpdateValue(Common.DOC_TYPE, docType);
        if (docFormat != null) {
            req.addUpdateValue(Common.DOC_FORMAT, docFormat);
         }
        CccpResponse res = commonData.cccpDisp.send(req);
        // Any nonzero return value fails: a positive one carries the server message, and a
        // negative one adds a hint to contact the administrator.
        if (0 < res.getRetVal()) {
            throw new Exception(res.getMessage());
        } else if (0 > res.getRetVal()) {
            throw new Exception(res.getMessage() + "\n" + resSE.getString("msg_PleaseContactSystemAdm"));
        }
        Map retVals = res.getValues(1);
        if (null != retVals) {
            String doc = (String) retVals.get(Common.BIN_DATA);
            ret = Base64.decode(doc.toCharArray());
            if (null != format) {
                format.append((String) retVals.get(Common.FORMAT));
            }
        }
        return ret;
    }

    public static final Set getRAProducts(Component c, String RACode, String RABranch) throws Exception 
    {
        // The cache key packs code and branch together, e.g. code 12 and branch 34 give 120034.
        // Both must parse as long, or a NumberFormatException is thrown before any request is
        // made.
        Long key = new Long( Long.parseLong(RACode) * 10000 + Long.parseLong(RABranch));
        Set ret = (Set) commonData.productRights.get(key);
        // The cached set itself is returned, so all callers share one instance across lookups.
        if (null != ret) {
            return ret;
        }
        try {
            ResourceBundle resSE = ResourceBundle.getBundle("crs");
            MessageFormat.format(resSE.getString("msg_GettingRAProducts_XX"), RACode, RABranch);

            CccpRequest req = new CccpRequest(CccpAction.GET_PRODRIGHTS, commonData.raCode, commonData.raBranch);
            req.addUpdateValue(Card.RA_CODE, RACode);
            req.addUpdateValue(Card.RA_BRANCH, RABranch);
            CccpResponse res = commonData.cccpDisp.send(req);

            if (0 != res.getRetVal()) {
                throw new Exception(res.getMessage());
            }
            Map[] retVals = res.getAllValues();
            String s0 = "0".intern();
            ret = new HashSet();
            if (null != retVals) {
                for (int i = 0; i < retVals.length; i++) {
                    // This is a reference comparison: a row counts as unrestricted only when its
                    // RESTRICTED value is the same instance as the interned "0".
                    boolean restricted = s0 != retVals[i].get(Product.RESTRICTED);
                    if (!restricted) {
                        String prodId = (String) retVals[i].get(Product.PROD_ID);

                        // Product IDs are matched against the known product list; an ID with no
                        // match is skipped.
                        for (int k = 0; k < commonData.product.length; k++) {
                            if (commonData.product[k].id.equals(prodId)) {
                                ret.add(commonData.product[k]);
                                break;
                            }
                        }
                    }
                }
            }
            // Only a fully built result is cached. On an exception nothing is stored, and the
            // finally block still hides the splash.
            commonData.productRights.put(key, ret);
        } finally {
            Splash.hide();
        }
        return ret;
    }

    /**
     * Returns the CIN joined with the zero-padded CSN for the one card that matches the external
     * card type and number, or null when none matches. More than one match throws, with a list of
     * every CIN.CSN found, each followed by three spaces.
     */
    public static String checkExtCard(int extCardType, String extCardNr,
            int[] status) throws Exception {
        CccpResponse res = null;
        CccpRequest req = new CccpRequest(CccpAction.DB_SEARCH, commonData.raCode, commonData.raBranch);
        req.addSearchValue(Card.EXT_CARD_TYPE, String.valueOf(extCardType));
        req.addSearchValue(Card.EXT_CARD_NR, extCardNr);

        req.addSearchResponse(Sig.CIN);
        req.addSearchResponse(Card.CSN);
        req.addSearchResponse(Card.CARD_STATUS);
        
        res = commonData.cccpDisp.send(req);
        // Only a negative return value is treated as an error here; a positive one falls through
        // to the hit count.
        if (res.getRetVal() < 0) {
            throw new Exception(res.getMessage());
        }
        int hits = res.getNoOfHits();
        if (0 == hits) {
            return null;
        } else if (1 != hits) {
            String s = "";
            for (int i = 0; i < hits; i++) {
                s = s + res.getValue(Card.CIN, i+1) + "." + res.getValue(Card.CSN, i+1) + "   ";
            }
            throw new Exception(com.hp.atrust.tools.MessageFormat.format(resSE.getString("msg_TooManyCardNrXXX"), 
                    new Object[]{extCardNr, ExtCard.name(extCardType), s}));
        }
            
        String ret =  res.getValue(Card.CIN, 1) + StringFormat.padZeroes(res.getValue(Card.CSN, 1), 4); 
        // The joined identifier must be 16 characters long; otherwise the exception reports the
        // server message and the value.
        if (null == ret || 16 != ret.length()) {
            throw new Exception(res.getMessage() + "(" + ret + ")");
        }
     
        // status is an optional out-parameter; when it is given, its first element receives the
        // card status parsed as an int.
        if (null != status) {
            status[0] = Integer.parseInt(res.getValue(Card.CARD_STATUS, 1));
        }
        return ret;
    }

}
