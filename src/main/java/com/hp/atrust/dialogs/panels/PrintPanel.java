/*
 * Panel with a description text, a print button and a status icon, printing through PaperPrint.
 * printPins stores the mode, the text shown, the callback and the card type. The button then calls
 * print, which passes cardObj and cardType to PaperPrint. Only in PIN mode is printSuccess handed
 * over, and when run it shows the OK icon and then the stored updater.
 */
package com.hp.atrust.dialogs.panels;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.constants.ExtCard;
import com.hp.atrust.explorer.PaperPrint;
import com.hp.atrust.tools.Tracer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;


public class PrintPanel extends StatePanel implements ActionListener{
    private static ResourceBundle resSE = ResourceBundle.getBundle("crs");
	protected Map sigObj;
	protected Map cardObj;
	private javax.swing.JButton ivjJButton1 = null;
	private javax.swing.JTextArea ivjJText1 = null;
	private javax.swing.JLabel ivjPrintStatus = new JLabel(Icons.BLANK);
	private boolean printPins = false;
	private Runnable updater = null;
	private int cardType = ExtCard.UNKNOWN;
	/**
	 * Constructor
	 */
	public PrintPanel(int state, Map sigObj, Map cardObj) {
		super(state, "print");
		// initialize runs before the maps are stored and does not use them.
		initialize();
		this.sigObj = sigObj;
		this.cardObj = cardObj;
	}

	/**
	 * @param e
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {		
		print();
	}
	
	public void printPins(boolean printPins, boolean printContract, Runnable updater, int cardType) {
		this.printPins = printPins;
		this.updater = updater;
		this.cardType = cardType;
		// printContract matters only with printPins. True and true give the contract-and-PINs
		// text, true and false give the PINs text, and any call with printPins false gives the
		// contract text.
		if(printPins) {
			if(printContract) {
				ivjJText1.setText(resSE.getString("label_PrintContractAndPINs"));
			} else {
				ivjJText1.setText(resSE.getString("label_PrintPINs"));
			}
		} else {
			ivjJText1.setText(resSE.getString("label_PrintContract"));
		}
		getJButton1().requestDefaultFocus();
	}
  
	public void print() {
		if (!printPins) {
			PaperPrint.print("1", this, cardObj, null, cardType);
		} else {
			PaperPrint.print("2", this, cardObj, printSuccess, cardType);
		}
	}

	/**
	 * This is initialized with the instance, before the constructor body runs. It reads updater
	 * only when run, so the updater from the latest printPins call is used.
	 */
	Runnable printSuccess = new Runnable() {
				public void run() {
				    ivjPrintStatus.setIcon(Icons.OK);
					if(null != updater) {
						updater.run();
					}
				}
			};

	/**
	 * Return the print button.
	 * 
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getJButton1() {
		// The button is created on the first call only. If creation throws, the error is traced
		// and the button may stay null or partly set up.
		if (ivjJButton1 == null) {
			try {
				ivjJButton1 = new MBAJButton();
				ivjJButton1.setName("Print");
				ivjJButton1.setText(DialogText.BUTT_PRINT);
				ivjJButton1.setDefaultCapable(true);
				// The mnemonic is the first letter of the button text.
				ivjJButton1.setMnemonic(DialogText.BUTT_PRINT.charAt(0));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJButton1;
	}

	/**
	 * Return the text area describing what will be printed.
	 * 
	 * @return javax.swing.JTextArea
	 */
	private javax.swing.JTextArea getText1() {
		if (ivjJText1 == null) {
			try {
				ivjJText1 = new javax.swing.JTextArea();
				ivjJText1.setName("Text");
				ivjJText1.setFont(new java.awt.Font("Arial", 1, 14));
				ivjJText1.setWrapStyleWord(true);
				ivjJText1.setBackground(getBackground());
				ivjJText1.setText(resSE.getString("label_PrintContract"));
				// The area is disabled so it cannot be edited. Its disabled text color is set to
				// the label color, so it reads like a label on the panel background.
				ivjJText1.setDisabledTextColor(
					UIManager.getColor("Label.foreground"));
				ivjJText1.setEnabled(false);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJText1;
	}

	/**
	 * Called whenever the part throws an exception.
	 * 
	 * @param exception
	 *                  java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
		Tracer.getInstance().traceError(exception);
	}

	/**
	 * Initializes the panel.
	 */
	private void initialize() {
		try {
			setName("PrintPanel");
			setLayout(new java.awt.GridBagLayout());
			setSize(325, 258);
			// Of the extra height, 0.7 goes to the text row, 0.3 to the status row and none to the
			// button row. Side insets of 100 keep all three items away from the edges.
			add(getText1(), new java.awt.GridBagConstraints(0, 0, 1, 1,
					1.0, 0.7, java.awt.GridBagConstraints.CENTER,
					java.awt.GridBagConstraints.NONE, new Insets(10, 100, 10, 100), 0, 0));

			add(getJButton1(), new java.awt.GridBagConstraints(0, 1, 1, 1,
					1.0, 0.0, java.awt.GridBagConstraints.NORTH,
					java.awt.GridBagConstraints.NONE, new Insets(10, 100, 10, 100), 0, 0));

			add(ivjPrintStatus, new java.awt.GridBagConstraints(0, 2, 1, 1,
					1.0, 0.3, java.awt.GridBagConstraints.NORTH,
					java.awt.GridBagConstraints.NONE, new Insets(10, 100, 10, 100), 0, 0));

			getJButton1().addActionListener(this);

		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Starts the application.
	 * 
	 * @param args
	 *                  an array of command-line arguments
	 */
	public static void main(java.lang.String[] args) {
		// Shows the panel alone in a frame with STATE_NULL and no maps, and exits the JVM when the
		// window closes.
		try {
			javax.swing.JFrame frame = new javax.swing.JFrame();
			com.hp.atrust.dialogs.panels.PrintPanel aPrintPanel;
			aPrintPanel = new com.hp.atrust.dialogs.panels.PrintPanel(STATE_NULL, null, null);
			frame.setContentPane(aPrintPanel);
			frame.setSize(aPrintPanel.getSize());
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					System.exit(0);
				};
			});
			frame.pack();
			frame.show();
			frame.setVisible(true);
		} catch (java.lang.Throwable exception) {
			System.err
					.println("Exception occurred in main() of javax.swing.JPanel");
			exception.printStackTrace(System.out);
		}
	}

}
