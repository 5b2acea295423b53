package com.hp.atrust.server;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.Token;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.TreePanel;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

//---------------------------------------------------------------------------
public class CrsRequest {
//---------------------------------------------------------------------------

  private CommonData commonData = CommonData.getInstance();

  // Packet buffer of lines
  private StringBuffer sb = null;

  // one XML content of multiple lines pointed by packet sb
  protected String reqString = null;

  // request type
  protected int type = NULL;

  // Supervision
  protected int supervision = 0;

  // CARDDATA
  protected String cardNr = null;
  protected String pubKeyB = null;
  protected String pubKeyE = null;

  // result of CARDDATA processing to XML (for errHandle)
  protected String cardStatus = "";
  protected String cardMsg = "";

  protected String newCin = "";
  protected String newSigCert = "";
  protected String newEncCert = "";

  // Error Message for error Handling
  protected String errMsg = null;

  // XCCP request
  private HashMap xccpReqMap = null;

  // error message
  protected String pickupError = "";

  private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

  // request types
  public static final int FAILED = -2;
  public static final int INVALID = -1;
  public static final int NULL = 0;
  public static final int SUPERVISION = 1;
  public static final int CARDDATA = 2;
  public static final int XCCPREQUEST = 3;

  private static final String REQ_START   = "<";
  private static final String REQ_END = "</A-Trust-CRS>";

  // elements
  private static final String ELE_ATRUST_CRS = "A-Trust-CRS";
  private static final String ELE_SUPERVISION = "Supervision";
  private static final String ELE_VALUE = "Value";
  private static final String ELE_CARD_IDENTITY = "Card-Identity";
  private static final String ELE_XCCP_REQUEST = "XCCP-Request";
  private static final String ELE_INITIAL_REG = "Initial-Registration";
  private static final String ELE_SIGNATORY_DATA = "Signatory-Data";
  private static final String ELE_CONTRACT_DATA = "Contract-Data";


//---------------------------------------------------------------------------
  public boolean append(String s) {
//---------------------------------------------------------------------------
    try {

      // init packet buffer
      if (null == sb) sb = new StringBuffer(1024);

      // append read line
      sb.append(s);

      // check if request is complete
      int endOfReq = sb.toString().indexOf(REQ_END);
      boolean complete = -1 != endOfReq;
      if(complete) {
        // copy reqString from buffer
        int startOfReq = sb.toString().indexOf(REQ_START);
        endOfReq = endOfReq + REQ_END.length();
        reqString = sb.substring(startOfReq,endOfReq).replace('\u0000',' ');
        sb.delete(0, endOfReq);
        // and do the work
        parse();
        execute();
      }
      return complete;

    } catch (Throwable t) {
      CrsServer.debug(t);
      this.errMsg = t.toString();
      if (this.type > NULL)  this.type = FAILED;
      return true;
    }
  }


//---------------------------------------------------------------------------
  private void parse() throws Throwable {
//---------------------------------------------------------------------------
    try {

      type = NULL;

      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities of the received request
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Element root = builder.build(new StringReader(reqString)).getRootElement();

      String temp = root.getName();
      if (!ELE_ATRUST_CRS.equals(temp))
        throw new CrsRequestException("Root element in request is not A-Trust-CRS");

      Element supervisionElement = root.getChild(ELE_SUPERVISION);
      String supervision = null;
      if (null != supervisionElement) supervision = supervisionElement.getAttributeValue(ELE_VALUE);
      if (null == supervision || "".equals(supervision))
        throw new CrsRequestException("No Supervision value");

      try {
        this.supervision = Integer.parseInt(supervision);
      } catch (NumberFormatException e) {
        throw new CrsRequestException("Supervision value is not numeric");
      }

      type = SUPERVISION;

      Element cardId = root.getChild(ELE_CARD_IDENTITY);
      if (null != cardId && !"".equals(cardId)) {
        type = CARDDATA;
        cardNr = cardId.getAttributeValue("CardNr");
        pubKeyB = cardId.getAttributeValue("PubKeyB");
        pubKeyE = cardId.getAttributeValue("PubKeyE");

        if (null != pubKeyE && pubKeyE.startsWith("0")) pubKeyE = pubKeyE.substring(1);

        CrsServer.debug("CardNr: " + cardNr);
        CrsServer.debug("PubKeyB: " + pubKeyB);
        CrsServer.debug("PubKeyE: " + pubKeyE);

        if (null == cardNr || null == pubKeyB || null == pubKeyE) {
          throw new CrsRequestException("Attribute missing from "+ELE_CARD_IDENTITY+" ("+cardNr+"," +
            pubKeyB + "," + pubKeyE+")");
        }
      }

      Element xccp = root.getChild(ELE_XCCP_REQUEST);
      if (null != xccp && !"".equals(xccp)) {

        xccp = xccp.getChild(ELE_INITIAL_REG);

        if (null == xccp) throw new CrsRequestException(ELE_INITIAL_REG+" missing from "+ELE_XCCP_REQUEST);

        if (null == xccp.getChild(ELE_SIGNATORY_DATA))
            throw new CrsRequestException(ELE_SIGNATORY_DATA+" missing from "+ELE_XCCP_REQUEST+"."+ELE_INITIAL_REG);

        if (null == xccp.getChild(ELE_CONTRACT_DATA))
            throw new CrsRequestException(ELE_CONTRACT_DATA+" missing from "+ELE_XCCP_REQUEST+"."+ELE_INITIAL_REG);

        type = XCCPREQUEST;
        xccpReqMap = new HashMap();

        Iterator it = xccp.getChild(ELE_SIGNATORY_DATA).getAttributes().iterator();
        while (it.hasNext()) {
          Attribute a = (Attribute)it.next();
          if (0 != a.getValue().length()) {
            xccpReqMap.put(a.getName(), a.getValue());
          }
          CrsServer.debug(a.getName()+"="+a.getValue());
        }

        it = xccp.getChild(ELE_CONTRACT_DATA).getAttributes().iterator();
        while (it.hasNext()) {
          Attribute a = (Attribute)it.next();
          String name = a.getName();
          String value = a.getValue();
          if ("Nationality".equals(name)) name = Card.ID_COUNTRY; // Target vs XCCP
          if (null != value && 0 != value.length()) {
            xccpReqMap.put(name, value);
          }
          CrsServer.debug(name+"="+value);
        }

        if (!xccpReqMap.containsKey(Card.EXT_CARD_NR)) {
          throw new CrsRequestException(ELE_CONTRACT_DATA+" does not contain mandatory attribute "+
            Card.EXT_CARD_NR);
        }

        if (!xccpReqMap.containsKey(Card.EXT_CARD_TYPE)) {
          throw new CrsRequestException(ELE_CONTRACT_DATA+" does not contain mandatory attribute "+
            Card.EXT_CARD_TYPE);
        }
      }

    } catch (Throwable t) {
      type = INVALID;
      throw t;
    }

  }


//---------------------------------------------------------------------------
  private void execute() throws Throwable {
//---------------------------------------------------------------------------
    try {
      switch(type) {

        case CARDDATA:
          execCccp();
          break;

        case XCCPREQUEST:
          this.commonData.explorer.toFront();
          execPickUp(xccpReqMap);
          this.commonData.explorer.toBack();
          break;

        default:
          break;
      }

    } catch (Throwable t) {
      type = FAILED;
      throw t;
    }
  }


//---------------------------------------------------------------------------
  private void execPickUp(final HashMap myMap) throws Exception {
//---------------------------------------------------------------------------

    Runnable regRunner = new Runnable() {
      public void run() {
        commonData.explorer.getTreePanel().initReg(false, myMap, ExtCard.WU, false);
      }
    };

    Runnable cardRunner = new Runnable() {
      public void run() {

        try {
          pickupError = "";


          if(!Token.present()) {
              throw new CrsException(resSE.getString("msg_NoCard"));
          }

        } catch (Exception e) {
          // No card
          CrsServer.debug("ReadCard returned: "+e);
          pickupError = e.getMessage();
        }

      }
    };

    Runnable pickRunner = new Runnable() {
      public void run() {
        commonData.explorer.getTreePanel().pickUp(null);
      }
    };

    Runnable pickRunnerMap = new Runnable() {
      public void run() {
        commonData.explorer.getTreePanel().pickUp(myMap);
      }
    };

    String extCardNr = (String)xccpReqMap.get(Card.EXT_CARD_NR);
    int extCardType = 0;
    try{
      extCardType = Integer.parseInt((String)xccpReqMap.get(Card.EXT_CARD_TYPE));
     } catch (NumberFormatException ne) {
      throw new CrsRequestException(Card.EXT_CARD_TYPE+" in "+ELE_CONTRACT_DATA+" is not numeric");
    }

    CrsServer.debug("Checking card "+extCardNr+" type "+extCardType);

    String sn;
    int[] status = new int[1];

    sn = CmsFetcher.checkExtCard(extCardType, extCardNr, status);

    if (null == sn) CrsServer.debug("Found no Contract for card "+extCardNr+" type "+extCardType);
    else CrsServer.debug("Found Contract "+sn+" with status "+status[0]+" for card "+extCardNr+" type "+extCardType);

    if (null == sn) {
      SwingUtilities.invokeAndWait(regRunner);
    } else {
      if (Integer.parseInt(CardStatus.PRODUCED) != status[0]) {
        pickupError = MessageFormat.format(ResourceBundle.getBundle("crs").
          getString("msg_CardRegAlreadyXX"), new Object[] {sn,new Integer(status[0])});
        throw new Exception(pickupError);
      } else {
        xccpReqMap.remove(Card.PRODUCT);
        commonData.lastNewCin = sn.substring(0,12);
        commonData.lastNewCsn = sn.substring(12);

        final String msg = MessageFormat.format(ResourceBundle.getBundle("crs").
          getString("msg_CardRegDoneInsertCardX"),
          new Object[] {sn});

        Runnable r = new Runnable() {
          public void run() {
            JOptionPane.showMessageDialog(SwingUtilities.getRoot(commonData.explorer.getTreePanel()),
              MessageFormat.getTextComponent(msg),
              DialogText.WARNING_TITLE,
              JOptionPane.INFORMATION_MESSAGE);
          }
        };
        SwingUtilities.invokeAndWait(r);
      }
    }

    if (null != commonData.lastNewCin) {
      // CIN and CSN are set in explorer blackboard by registration wizard
      newCin = commonData.lastNewCin;

      try {
        final TreePanel tp = commonData.explorer.getTreePanel();
        boolean retry;
        do {
          retry = false;
          SwingUtilities.invokeAndWait(cardRunner);

          if(null != pickupError && 0 != pickupError.length()) {
            CommonData.getInstance().tracer.traceError(new Exception(pickupError));
            final Object[] options = { DialogText.BUTT_RETRY, DialogText.BUTT_CANCEL };
            final Integer[] sel = new Integer[1];
            final String msg = pickupError;
            SwingUtilities.invokeAndWait(
            new Runnable() {
            public void run() {
                int m = (JOptionPane.showOptionDialog(SwingUtilities.getRoot(tp),
                                                   MessageFormat.getTextComponent(msg),
                                                   DialogText.ERROR_TITLE,
                                                   JOptionPane.DEFAULT_OPTION,
                                                   JOptionPane.ERROR_MESSAGE,
                                                   null,
                                                   options,
                                                   options[0]
                                                   ));
              sel[0] = new Integer(m);
            }});
            retry = 0 == sel[0].intValue();
          }
        } while (retry);
        if(null == pickupError || 0 == pickupError.length()) {
          // Make sure an not yet used card is inserted

          if (null != tp.getLastExtCardError()) {
            pickupError = tp.getLastExtCardError();
          } else if (null == tp.getInsertedCin() || null == tp.getInsertedCsn() || null == tp.getInsertedExtCardNr()) {
            pickupError = ResourceBundle.getBundle("crs").getString("msg_CardMissing");
            throw new Exception(pickupError);
          } else {
            String lastExtCardNr = (String)myMap.get(Card.EXT_CARD_NR);
            if (null == tp.getInsertedExtCardNr() || !tp.getInsertedExtCardNr().equals(lastExtCardNr) ||
              tp.getInsertedExtCardType() != extCardType) {
              pickupError = MessageFormat.format(ResourceBundle.getBundle("crs").
              getString("msg_CardNrMismatchXXXX"),
                new Object[] {
                  tp.getInsertedExtCardNr(),
                  ExtCard.name(tp.getInsertedExtCardType()),
                  lastExtCardNr,
                  ExtCard.name(extCardType)
                  }
              );
              throw new Exception(pickupError);
            } else {
              if (null == tp.getInsertedCin() || null == tp.getInsertedCsn()) {
                pickupError = MessageFormat.format(ResourceBundle.getBundle("crs").
                getString("msg_CardNoCinXX"),
                  new Object[] {
                    tp.getInsertedExtCardNr(),
                    ExtCard.name(tp.getInsertedExtCardType()),
                    });
                throw new Exception(pickupError);
              } else {
                if (null != tp.getInsertedCin() && null != tp.getInsertedCsn()) {
                  if (!tp.getInsertedCin().equals(newCin) || !tp.getInsertedCsn().equals(commonData.lastNewCsn)) {
                  pickupError = MessageFormat.format(ResourceBundle.getBundle("crs").
                  getString("msg_CinMismatchXXXX"),
                    new Object[] {
                      tp.getInsertedCin(),
                      tp.getInsertedCsn(),
                      newCin,
                      commonData.lastNewCsn
                      }
                  );
                  throw new Exception(pickupError);
                  } else {
                    if (null == sn) {
                      SwingUtilities.invokeAndWait(pickRunner);
                    } else {
                      SwingUtilities.invokeAndWait(pickRunnerMap);
                    }

                    if (null != commonData.lastNewSigCert) newSigCert = commonData.lastNewSigCert;
                    if (null != commonData.lastNewEncCert) newEncCert = commonData.lastNewEncCert;

                    if (commonData.getBool("wudb.enabled",false)) {
                      int r = Wudb.update((String)myMap.get(Card.CUSTOM),
                        extCardNr, newCin, newSigCert, newEncCert,
                        (String)myMap.get(Sig.PLACE_OF_BIRTH),
                        (String)myMap.get(Card.ID_TYPE),
                        (String)myMap.get(Card.ID_NUMBER),
                        (String)myMap.get(Card.ID_AUTHORITY),
                        (String)myMap.get(Card.ID_ISSUE_DATE),
                        (String)myMap.get(Card.ID_COUNTRY)
                        );
                        CrsServer.debug("WUDB update result was : "+r);
                    }



                  }
                }
              }
            }
          }
        }

      } catch (Exception e) {
        CommonData.getInstance().tracer.handleError(e);
      }
    }
  }


//---------------------------------------------------------------------------
  private void execCccp() throws Exception {
//---------------------------------------------------------------------------

    CrsServer.debug(Tracer.DEBUG, "SQL: \n" +
      "delete from cardreg where cardnr = '"+cardNr+"' \n" +
      "insert into cardreg values ('"+cardNr+"', '"+pubKeyB+"','"+pubKeyE+"',null)");

    CccpRequest cccpReq = new CccpRequest(CccpAction.ACTION_INIT_CARD,
                                          commonData.raCode,
                                          commonData.raBranch);

    cccpReq.addUpdateValue("CardNr", cardNr);
    cccpReq.addUpdateValue("PubKeyB", pubKeyB);
    cccpReq.addUpdateValue("PubKeyE", pubKeyE);

    CccpResponse cccpResp = commonData.cccpDisp.send(cccpReq);

    cardMsg = cccpResp.getMessage();
    if (0 == cccpResp.getRetVal()) {
      cardStatus = "OK";
    } else {
      cardStatus = "NOK";
      if (-1 == cccpResp.getRetVal()) {
        cardMsg = ResourceBundle.getBundle("crs").getString("msg_CardRegNoMatch");
      } else if (-2 == cccpResp.getRetVal()) {
        cardMsg = ResourceBundle.getBundle("crs").getString("msg_CardRegAlready");
      } else {
        cardMsg = ResourceBundle.getBundle("crs").getString("msg_CardRegError")+'\n'+cccpResp.getMessage();
      }
    }
  }


//---------------------------------------------------------------------------

  private class CrsRequestException extends Exception {
    CrsRequestException(String s) { super(s); }
  };
}
