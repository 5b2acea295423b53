/*
 * Shows the last step of a card workflow and, for ptCard products, checks that the inserted token
 * is the expected card. activate stores the card map, picks a message by state, runs checkCard and
 * registers the panel with Token, so every token event reruns checkCard. deactivate can run a
 * final check that throws CrsException with the problem text, and otherwise drops the listener. On
 * a match checkCard writes any missing card number and type back into the map.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cache.CmsParam;
import com.hp.atrust.cache.CrsProduct;
import com.hp.atrust.common.StringFormat;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.Card;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.crs.Registration;
import com.hp.atrust.crs.Token;
import com.hp.atrust.crs.TokenListener;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.CrsException;
import com.hp.atrust.tools.MessageFormat;
import com.hp.atrust.tools.Tracer;
import com.hp.pkcs11.Pkcs11;
import com.hp.pkcs11.Session;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class FinishPanel extends StatePanel implements TokenListener
{
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	private javax.swing.JTextArea ivjJTextArea1 = null;
	private JLabel ivjCardStatus = null;

    /**
     * Map from the latest activate call; checkCard reads it and may add the card number and type
     * to it.
     */
    private Map cardObj = null;
    /**
     * True while registered with Token, so repeated activate calls register once and deactivate
     * unregisters only when registered.
     */
    private boolean on = false;

    private CrsProduct product = null;
    /**
     * Set only in the replace-card state; a replaced product with isMultistepUpgrade turns on the
     * upgrade rules in checkCard, which compare replacedCinCsn with the token serial.
     */
    private CrsProduct replacedProduct = null;
    private String replacedCinCsn = null;

	public FinishPanel(int state, Map cardObj)
	{
		super(state, "finish");
		initialize();
        // Only this state reads the constructor's map, so the map must be non-null here; later
        // checks use the map given to activate.
        if (STATE_REPLACE_CARD == getState())
        {
    		CommonData commonData = CommonData.getInstance();
            replacedProduct = commonData.getProduct(
                (String) cardObj.get(Card.PRODUCT));
            replacedCinCsn = 
                (String) cardObj.get(Card.CIN) + 
                StringFormat.padZeroes((String) cardObj.get(Card.CSN), 4);
        }
	}


	private javax.swing.JTextArea getJTextArea1()
	{
		if (ivjJTextArea1 == null)
		{
			try
			{
				ivjJTextArea1 = new javax.swing.JTextArea();
				ivjJTextArea1.setName("JTextArea1");
				ivjJTextArea1.setLineWrap(true); 
				ivjJTextArea1.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
                ivjJTextArea1.setWrapStyleWord(true);
                // Panel background plus a disabled state drawn in the label foreground colour make
                // the text area read like a multi-line label.
                ivjJTextArea1.setBackground(getBackground());
                ivjJTextArea1.setDisabledTextColor(
                    UIManager.getColor("Label.foreground"));
                ivjJTextArea1.setEnabled(false);
                ivjJTextArea1.setRows(6);
                ivjJTextArea1.setColumns(50);
			}
			catch (java.lang.Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjJTextArea1;
	}

	private JLabel getCardStatus()
	{
		if (ivjCardStatus == null)
		{
			try
			{
				ivjCardStatus = new JLabel();
				ivjCardStatus.setName("CardStatus");
				ivjCardStatus.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
				ivjCardStatus.setIconTextGap(15);
				ivjCardStatus.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
                ivjCardStatus.setVisible(false);
			}
			catch (java.lang.Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjCardStatus;
	}

	private void handleException(java.lang.Throwable exception)
	{
		Tracer.getInstance().traceError(exception);
	}

	private void initialize()
	{
		try
		{
			setName("FinishPanel");
			setLayout(new java.awt.GridBagLayout());
			setSize(444, 342);
			add(getJTextArea1(), new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(60, 60, 10, 60), 0, 0));
			add(getCardStatus(), new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.NONE, new java.awt.Insets(10, 60, 10, 10), 0, 0));
		}
		catch (java.lang.Throwable ivjExc)
		{
			handleException(ivjExc);
		}
	}


    /**
     * Also hides the status label, so callers that want it shown must make it visible after this
     * call, as activate does.
     */
    public void setText(String text)
    {
		getJTextArea1().setText(text);
        ivjCardStatus.setVisible(false);
    }

	public void activate(Map cardObj)
	{
		CommonData commonData = CommonData.getInstance();

        this.cardObj = cardObj;

        product = commonData.getProduct(
            (String) cardObj.get(Card.PRODUCT));
        // With no product, or a product that is not ptCard, no card check runs and only the
        // certificate message is shown.
        if (null != product && product.ptCard)
        {
            boolean activation = STATE_ACTIVATE == getState() ||
                STATE_ACTIVATE_STEP1 == getState() || 
                STATE_ACTIVATE_STEP2 == getState();
            if (activation)
            {
                setText(resSE.getString("msg_PressNextToPickupCard1"));
            }
            else
            {
                setText(resSE.getString("msg_PressNextToPickupCard"));
            }

            // setText has just hidden the status label, so the check runs and the label is shown
            // again in this order.
            checkCard();
            ivjCardStatus.setVisible(true);

            // register at the Token class and wait for token events
            if (! on)
            {
                Token.setTokenListener(this);
                on = true;
            }
        }
        else
        {
            setText(resSE.getString("msg_PressNextToIssueCerts")); 

            ivjCardStatus.setVisible(false);
        }
	}

	public void deactivate(boolean check)
        throws CrsException
	{
        // A missing or mismatched card throws its message here, before the listener is removed, so
        // the listener stays registered.
        if (check)
        {
            String s = checkCard();
            if (null != s)
            {
                throw new CrsException(s);
            }
        }

        // stop listening to token events
        if (on)
        {
            Token.setTokenListener(null);
            on = false;
        }
	}

    /**
     * Returns null when the card is accepted or no check applies, otherwise the user message; it
     * also sets the status icon, text and tooltip.
     */
    private String checkCard()
    {
        if (null == product || ! product.ptCard)
        {
            return null;
        }

		String msg = null;
        String hint = null;

        // No token gives the warning icon, the card-missing text and no hint.
        if (! Token.present())
        {
            msg = resSE.getString("msg_CardMissing");

            ivjCardStatus.setIcon(Icons.WARN);
        }
        else
        {
            Token tok = null;
            try
            {
                tok = Token.get();
            }
            catch (CrsException e)
            {
                // skip
            }
            // A failed Token.get or a null map gives the error icon and returns early, leaving the
            // label text and tooltip unchanged.
            if (null == tok || null == cardObj)
            {
                ivjCardStatus.setIcon(Icons.ERR);

                return resSE.getString("msg_CardMissing");
            }
    		
            String tokNr = tok.getExtCardNr();
            int tokTyp = tok.getType();
            String tokSerial = tok.getSerial();
        
            String extCardNr = (String) cardObj.get(Card.EXT_CARD_NR);
            String extCardTyp = (String) cardObj.get(Card.EXT_CARD_TYPE);
            String cinCsn =
                (String) cardObj.get(Card.CIN) + 
                StringFormat.padZeroes((String) cardObj.get(Card.CSN), 4);
            // The expected type defaults to the product's. A numeric EXT_CARD_TYPE in the map
            // overrides it, while a missing or non-numeric one is ignored.
            int extCardTypInt = product.extCardType;
            try
            {
                extCardTypInt = Integer.parseInt(extCardTyp);
            }
            catch (Exception e)
            {
                // skip
            }

            CommonData commonData = CommonData.getInstance();
            // A training CMS accepts any serial for the listed token types when no card number is
            // expected.
            boolean training = commonData.cms.cmsType == CmsParam.TYPE_TRAINING;

            boolean activation = STATE_ACTIVATE == 
                getState() || STATE_ACTIVATE_STEP1 == 
                getState() || STATE_ACTIVATE_STEP2 == 
                getState();

            boolean upgrade = null != replacedProduct && 
                replacedProduct.isMultistepUpgrade;

            if (upgrade && 
                ExtCard.ACOS == tokTyp && null == tokNr)
            {
                // card does not hold the chip nr on its native slot
                // but on a different, the so called up-grade slot 
                tokNr = readTokenNr(tok);
                if (null == tokNr)
                {
                    ivjCardStatus.setIcon(Icons.ERR);
                    return resSE.getString("msg_CardMissing");
                }
            }

            // The logged expected serial is cinCsn when activating, replacedCinCsn when upgrading,
            // otherwise the fixed all-zero string.
            Tracer.getInstance().trace(Tracer.INFO,
                "FinishPanel: Expecting Serial=" + 
                (activation ? cinCsn : upgrade ? replacedCinCsn : "0000000000000000") +
                " extCardNr=" +
                extCardNr + " extCardTypInt=" + extCardTypInt + 
                " Found tokNr=" + tokNr + " tokTyp=" + tokTyp + 
                " serial=" + tokSerial +
                (activation ? " A" : "") + (training ? " T" : "") +
                (upgrade ? " U" : ""));

            // Tokens without an external number are compared by serial instead.
            if (null == tokNr)
            {
                tokNr = tok.getSerial();
            }
		
            // Accepted when one of these holds: the card number equals the token number, or the
            // serial equals cinCsn during activation. Also accepted: an ACOS, CARDOS or ACOS_ID
            // token, with no expected number, that has a listed fixed serial or sits on a training
            // CMS. In upgrade mode an ACOS serial equal to replacedCinCsn also counts. Example: a
            // CARDOS token with no EXT_CARD_NR on a training CMS matches whatever its serial.
            if ((null != extCardNr && extCardNr.equals(tokNr)) || 
                (activation && cinCsn.equals(tokSerial)) ||
                (ExtCard.ACOS == tokTyp && 
                    null == extCardNr && ("0000000000000000".equals(tokSerial) || training)) ||
                (ExtCard.CARDOS == tokTyp && 
                    null == extCardNr && ("0102030405060708".equals(tokSerial) || training)) ||
                (ExtCard.CARDOS == tokTyp && 
                    null == extCardNr && ("0000000000000000".equals(tokSerial) || training)) ||
                (ExtCard.ACOS_ID == tokTyp && 
                    null == extCardNr && ("0000000000000000".equals(tokSerial) || training)) ||
                    (upgrade && ExtCard.ACOS == tokTyp &&
                        replacedCinCsn.equals(tokSerial)))
            {
                // The first match records this token's number and type so later checks compare
                // against it; existing values are kept.
                if (null == extCardNr || 0 == extCardNr.length() ||
                    null == extCardTyp)
                {
                    cardObj.put(Card.EXT_CARD_NR, tokNr);
                    cardObj.put(Card.EXT_CARD_TYPE, String.valueOf(tokTyp)); 
                }
                ivjCardStatus.setText(resSE.getString("msg_CardInserted"));
                // The hint shows the serial for STARCOS tokens and the card number for the others.
                hint = MessageFormat.format(resSE.getString("hint_CardInsertedXX"),
                    new Object[] { ExtCard.name(tokTyp), (ExtCard.STARCOS == tokTyp) ? 
                        tokSerial : tokNr});
                ivjCardStatus.setIcon(Icons.OK);
            }
            else
            {
                msg = resSE.getString("msg_CardMismatch");
                // Arguments are the found type and found id, then the expected type and expected
                // id. The found id is the card number when the serial is the all-zero string, else
                // the serial. The expected id is cinCsn for STARCOS, replacedCinCsn when
                // upgrading, else the expected number or the all-zero string.
                hint = MessageFormat.format(resSE.getString("hint_CardMismatchXXXX"),
                    new Object []{ExtCard.name(tokTyp), 
                        ("0000000000000000".equals(tokSerial)) ? tokNr : tokSerial,
                        ExtCard.name(extCardTypInt), (ExtCard.STARCOS == extCardTypInt) ?
                            cinCsn : (upgrade ? replacedCinCsn :
                                (null == extCardNr ? "0000000000000000" : extCardNr))});
                ivjCardStatus.setIcon(Icons.ERR);
            }
        }

        if (null != msg)
        {
            ivjCardStatus.setText(msg);
        }

        // Reset on every full check, to null when no hint was built.
        ivjCardStatus.setToolTipText(hint);

        return msg;
    }

    // TokenListener
    public void tokenEventOccured(Token token)
    {
        // Refreshes the status label on each token event; the returned message is not used.
        checkCard();
	}

    /**
     * Reads the chip number through a PKCS#11 session opened with "UPG" on the token's slot. Any
     * failure is traced and yields null, and a session that was opened is always closed.
     */
    private String readTokenNr(Token tok)
    {
        Tracer.getInstance().trace(Tracer.DEBUG, 
            "FinishPanel is reading ExtCardNr");

        Session s = null;
        String tokNr = null;
        try
        {
            s = Pkcs11.getInstance().openSession("UPG", tok.getSlot(), false);
            tokNr = Registration.getChipNr(s);
        }
        catch (Exception pe)
        {
            handleException(pe);
        }
        finally
        {
            if (null != s)
            {
                s.close();
            }
        }

        return tokNr;
    }

	/**
	 * Standalone preview in STATE_NULL with no constructor map and an empty card map; closing the
	 * window exits the JVM.
	 */
	public static void main(java.lang.String[] args)
	{
		try
		{
			javax.swing.JFrame frame = new javax.swing.JFrame();

			FinishPanel aFinishPanel;
			aFinishPanel = new FinishPanel(STATE_NULL, null);

			frame.setContentPane(aFinishPanel);
			frame.setSize(aFinishPanel.getSize());
            aFinishPanel.activate(new HashMap());
			frame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						System.exit(0);
					};
				});
			frame.show();
			java.awt.Insets insets = frame.getInsets();
			// Grows the frame by its insets so the content area keeps the panel's 444 by 342 size.
			frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top + insets.bottom);
			frame.setVisible(true);
		}
		catch (java.lang.Throwable exception)
		{
			System.err.println("Exception occurred in main() of javax.swing.JPanel");
			exception.printStackTrace(System.out);
		}
	}

}
