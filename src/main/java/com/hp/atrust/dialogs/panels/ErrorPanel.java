/*
 * Builds an error-reporting form whose free text becomes a certificate request, then saves the
 * returned certificate to a file. initialize stacks three sub-panels and seeds the procedure box
 * from CommonData.errProc. It also fills the output path from the configured folder and file name.
 * While the user types, a document listener enables the OK button given through setokButton only
 * for 1 to 440 characters. getRequest combines getProcedure and getRequestData; the response
 * passed to setResponse is written out later by storeCert, so setResponse must come first.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Requestor;
import com.smarttrust.cm.sdk.KeyUsage;
import com.smarttrust.cm.sdk.Request;
import com.smarttrust.cm.sdk.TokenRequest;
import com.smarttrust.cm.sdk.TokenRequestData;
import com.smarttrust.cm.sdk.TokenResponse;
import com.smarttrust.cm.sdk.TokenResponseData;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ErrorPanel extends ATrustStatePanel implements Requestor
{
	/**
	 * Every label and border title below is looked up in this bundle. A missing key throws, and
	 * the catch in each getter leaves the half-built component in place.
	 */
	protected static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
	protected CommonData commonData = CommonData.getInstance();

	private JLabel ivjJLabel1 = null;
	private JPanel ivjJPanel1 = null;
	private JPanel ivjJPanel2 = null;
	private JPanel ivjJPanel3 = null;
	private JLabel jlbProcName = null;
	private JLabel jlbOutputMedia = null;
	private LimitedField ivjOutputMedia = null;
	private JTextArea ivjerrText = null;
	/**
	 * Border of the text area; the listener in geterrText switches its state when the text goes
	 * past 440 characters.
	 */
	private DynamicBorder textBorder = new DynamicBorder();
	private JComboBox ivjProcName = null;
	/**
	 * Filled by setResponse and read by storeCert; while it is still null, storeCert reports an
	 * error instead of writing.
	 */
	private TokenResponse certResp = null;
	/**
	 * Null until setokButton is called, yet the text listener uses it on every edit.
	 */
	private JButton okButton = null;

	
	public ErrorPanel()
	{
		super(STATE_ERROR, new HashMap(), "docu");
		initialize();
	}


	/**
	 * No field is checked here, so this panel never blocks on readFields; the length rule acts
	 * only through the OK button state.
	 */
	public boolean readFields() throws FieldException
	{
		return true;
	}


	/**
	 * Creates the label on the first call and returns the same instance afterwards; a failure goes
	 * to handleException. The same pattern holds for the other component getters.
	 */
	private JLabel getJLabel1()
	{
		if (ivjJLabel1 == null)
		{
			try {
				ivjJLabel1 = new javax.swing.JLabel();
				ivjJLabel1.setName("JLabel1");
				ivjJLabel1.setText(resSignatoryExplorer.getString("label_ErrText"));
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel1;
	}

	private JLabel getProcNameLabel()
	{
		if (jlbProcName == null)
		{
			try {
				jlbProcName = new javax.swing.JLabel();
				jlbProcName.setName("jlbProcName");
				jlbProcName.setText(resSignatoryExplorer.getString("label_ProcName"));
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return jlbProcName;
	}
	
	/**
	 * Holds the procedure and output-file rows under an etched, titled border with an 8-pixel
	 * inner margin. Children are added label, field, label, field, and the layout receives them in
	 * that order.
	 */
	private JPanel getJPanel1()
	{
		if (null == ivjJPanel1)
		{
			try
			{
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("Panel1");
				ivjJPanel1.setBorder(new CompoundBorder(
				new TitledBorder(
				new EtchedBorder(), 
				resSignatoryExplorer.getString("label_ProcInfo")),
				new EmptyBorder(8, 8, 8, 8)));
				ivjJPanel1.setLayout(new DialogLayout());
				ivjJPanel1.add(getProcNameLabel());
				ivjJPanel1.add(getProcName());
				ivjJPanel1.add(getOutputMediaLabel());
				ivjJPanel1.add(getOutputMedia());
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel1;
	}
	
	private JPanel getJPanel2()
	{
		if (null == ivjJPanel2)
		{
			try
			{
				ivjJPanel2 = new JPanel();
				ivjJPanel2.setName("Panel2");
				ivjJPanel2.setBorder(new CompoundBorder(
				new TitledBorder(
				new EtchedBorder(), 
				resSignatoryExplorer.getString("title_CertificateContent")),
				new EmptyBorder(8, 8, 8, 8)));
				ivjJPanel2.setLayout(new DialogLayout());
				ivjJPanel2.add(getJLabel1());
				ivjJPanel2.add(geterrText());
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel2;
	}
	
	/**
	 * Spacer panel with a GridBagLayout; nothing is added to it here.
	 */
	private JPanel getJPanel3()
	{
		if (null == ivjJPanel3)
		{
			try {
				ivjJPanel3 = new JPanel();
				ivjJPanel3.setName("Panel3");
				ivjJPanel3.setBorder(
				new EmptyBorder(8, 8, 8, 8));
				ivjJPanel3.setLayout(new GridBagLayout());
			}
			catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel3;
	}
	
	private void initialize()
	{
		setName("ErrorPanel");
		setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
		add(getJPanel1());
		add(getJPanel2());
		add(getJPanel3());
		// The combo gets a single entry and is disabled, so getProcedure returns that one item
		// taken from commonData.errProc at construction.
		getProcName().addItem(commonData.errProc);
		getProcName().setEnabled(false);
		String fn = commonData.pkcs12File;
		if (null == fn)
		{
			fn = "Docu.cer";
		}
		// Resolved against pkcs12Folder. A null folder makes File use the name alone, so the
		// absolute path falls back to the working directory.
		fn = new File(commonData.pkcs12Folder, fn).getAbsolutePath();
		// Backslashes become forward slashes, e.g. C:\certs\Docu.cer shows as C:/certs/Docu.cer;
		// storeCert opens whatever path the field holds.
		getOutputMedia().setText(fn.replace('\\', '/'));
		getOutputMedia().setEnabled(true);
		geterrText().setEnabled(true);
		geterrText().requestFocus();
		
	}

	private JComboBox getProcName()
	{
		if (ivjProcName == null)
		{
			try
			{
				ivjProcName = new JComboBox();
				ivjProcName.setName("ProcName");
			}
			catch (java.lang.Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjProcName;
	}

	private JTextArea geterrText()
	{
		if (ivjerrText == null)
		{
			try
			{
                // 12 rows by 41 columns only set the preferred size; the listener caps the useful
                // text at 440 characters, 11 pieces of 40.
                int rows = 12;
                int columns = 41;
                ivjerrText = new JTextArea(rows, columns);
				ivjerrText.setName("errText");
				ivjerrText.setLineWrap(true);
                // font.mode 1 uses the look-and-feel label font. Mode 2 builds one from the font,
                // font.style and font.size settings, with Arial, style 0 and size 14 as defaults.
                // Any other value keeps the default font.
                int fontmode = commonData.getInt("font.mode", 0);
                if (1 == fontmode)
                {
                    ivjerrText.setFont(UIManager.getFont("Label.font"));
                }
                if (2 == fontmode)
                {
                    ivjerrText.setFont(new Font(commonData.getString("font", "Arial"), commonData.getInt("font.style", 0), commonData.getInt("font.size", 14)));
                }
				ivjerrText.setBorder(textBorder);
				ivjerrText.getDocument().addDocumentListener(new DocumentListener()
				{
					public void changedUpdate(DocumentEvent e)
					{
					}

					public void removeUpdate(DocumentEvent e)
					{
						check();
					}

					public void insertUpdate(DocumentEvent e)
					{
						check();
					}

					// Runs after each insert or removal. Above 440 characters the border state is
					// switched, and OK is enabled only for 1 to 440 characters, e.g. 440 enables
					// it while 441 disables it and flags the border. Any exception, such as
					// okButton still being null, is traced and swallowed.
					public void check()
					{
						try
						{
							int len = 0;
							len = ivjerrText.getDocument().getLength();
							if (11*40 < len)
							{
								textBorder.setState(false, true);
							}
							else
							{
								textBorder.setState(false, false);
							}
							okButton.setEnabled(0 < len && len <= 11*40);
							ivjerrText.repaint();
						}
						catch (Exception ee)
						{
							commonData.tracer.traceError(ee);
						}
					}
				});
			} catch (java.lang.Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjerrText;
	}

    /**
     * A fresh key pair is generated by getRequestData on each call, so repeated requests carry
     * different public keys.
     */
    public Request getRequest() throws Exception
    {
        TokenRequest certReq =  new TokenRequest();
        certReq.setProcedure(getProcedure());
        certReq.setRequestData(getRequestData());
        return certReq;
    }
        
    /**
     * Cuts the text into 40-character pieces and maps them in order to subject fields, from common
     * name to telephone number. Example: 95 characters give tmpVal 2 and rem 15, so buf holds
     * characters 0-39, 40-79 and 80-94. These become common name, given name and surname. Pieces
     * past the eleventh match no case and are dropped; empty text yields no pieces and sets only
     * RA code and branch.
     */
    public TokenRequestData[] getRequestData() throws Exception
    {
		TokenRequestData certReqData = new TokenRequestData();
        int rem = 0;
        int index = 0;
        int cntr = 0;
        String userInput = geterrText().getText();
        int tmpVal=userInput.length()/40;
        rem = userInput.length()%40;
        String[] buf;
        if (rem != 0)
            buf = new String[tmpVal+1];
        else
            buf = new String[tmpVal];
        while (tmpVal != 0) 
        {
            buf[index] = userInput.substring(cntr,cntr+40);
            cntr += 40;
            index++;
            tmpVal--;
        }
        if (rem != 0)
        {
            buf[index] = userInput.substring(cntr,cntr+rem);
        }
        certReqData.setData("racode.value",   commonData.raCode);
        certReqData.setData("rabranch.value", commonData.raBranch);
        for (cntr = 0; cntr < buf.length; cntr++)
        {
             switch(cntr)
             {
               case 0:
                 certReqData.setCommonName(buf[cntr]);
                 break;
               case 1:
                 certReqData.setGivenName(buf[cntr]);
                 break;
               case 2:  
                 certReqData.setSurname(buf[cntr]);
                 break;
               case 3:
                 certReqData.setTitle(buf[cntr]);
                 break;
               case 4:
                 certReqData.setInitials(buf[cntr]);
                 break;
               case 5:
                 certReqData.setLocality(buf[cntr]);
                 break;
               case 6:
                 certReqData.setOrganization(buf[cntr]);
                 break;
               case 7:
                 certReqData.setOrganizationUnit(buf[cntr]);
                 break;
               case 8:
                 certReqData.setStreetAddress(buf[cntr]);
                 break;
               case 9:
                 certReqData.setStateOrProvince(buf[cntr]);
                 break;
               case 10:
                 certReqData.setTelephoneNumber(buf[cntr]);
                 break;
             }
        }
        // A 2048-bit RSA pair comes from the provider registered as BC, which must be installed or
        // getInstance throws; only the public half goes into the request.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();
        certReqData.setPublicKey(keyPair.getPublic());
        KeyUsage ku = new KeyUsage();
        certReqData.setKeyUsage(ku);
        return new TokenRequestData[] { certReqData }; 
    }

    public void setResponse(TokenResponse resp)
    {
        certResp = resp;
    }

    /**
     * Writes the certificate's encoded bytes to the path in the output field, replacing any
     * existing file. No response, a count other than one, an encoding error or a write failure all
     * go to the tracer's handleError instead of propagating.
     */
    public void storeCert()
    {
        try
        {
            if (null == certResp)
            {
                throw new Exception("No Response from CM available");
            }
			TokenResponseData[] certResponse = certResp.getResponseData();
			if (certResponse.length != 1)
			{
				throw new Exception(certResponse.length + " certificates returned in CM response");
			}
            Certificate cert = certResponse[0].getCertificate();
			File f = new File(getOutputMedia().getText());
            FileOutputStream fw = new FileOutputStream(f);
            try
            {
                fw.write(cert.getEncoded());
            }
            finally
            {
                // Closing in finally releases the file even when the write throws.
                fw.close();
            }
        }
        catch (Exception e)
        {
            commonData.tracer.handleError(e);
        }
    }
	
    private JLabel getOutputMediaLabel()
    {
        if (jlbOutputMedia == null)
        {
            try
            {
                jlbOutputMedia = new javax.swing.JLabel();
                jlbOutputMedia.setName("jlbOutputMedia");
                jlbOutputMedia.setText(resSignatoryExplorer.getString("label_OutputMedia"));
            }
            catch (java.lang.Throwable ivjExc)
            {
                handleException(ivjExc);
            }
        }
        return jlbOutputMedia;
    }

    private LimitedField getOutputMedia()
    {
        if (ivjOutputMedia == null)
        {
            try
            {
                ivjOutputMedia = new LimitedField(256);
                ivjOutputMedia.setName("OutputMedia");
            }
            catch (java.lang.Throwable ivjExc)
            {
                handleException(ivjExc);
            }
        }
        return ivjOutputMedia;
    }

    public String getProcedure()
    {
        return (String) getProcName().getSelectedItem();
    }
    
    // we need a reference to the ok-button to toggle the 
    // buttons enabled status according to the user input
    public void setokButton(JButton b)
    {
        okButton = b;
    }

}
