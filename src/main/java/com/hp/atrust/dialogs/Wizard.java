package com.hp.atrust.dialogs;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.crs.Token;
import com.hp.atrust.dialogs.panels.ATrustStatePanel;
import com.hp.atrust.dialogs.panels.StatePanel;
import com.hp.atrust.explorer.Browser;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.explorer.TreePanel;
import com.hp.atrust.tools.HotKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A base class for all multi-slide wizards
 * 
 */
public abstract class Wizard extends CrsDialog {
	/**
	 * The panel holding the various slides
	 */
	protected WizPanel wizPanel = null;

	/**
	 * Function form of the card add action
	 */
	protected Runnable creater;

	/**
	 * Function form of the card update action
	 */
	protected Runnable updater;

	/**
	 * The message to display on success
	 */
	protected String successMsg;

	/**
	 * The signature object the wizard is working on
	 */
	protected Map sigObj;

	/**
	 * The smart card object the wizard is working on
	 */
	protected Map cardObj;

	/**
	 * A flag indicating whether sigObj has been modified since the beginning of
	 * the wizard
	 */
	protected boolean sigObjModified;

	/**
	 * A flag indicating whether cardObj has been modified since the beginning
	 * of the wizard
	 */
	protected boolean cardObjModified;

	/**
	 * The shared common data object
	 */
	protected CommonData commonData;

	/**
	 * A button to move to the previous slide
	 */
	protected JButton buttPrev = new MBAJButton(DialogText.BUTT_PREV, true);

	/**
	 * A button to move to the next slide
	 */
	protected JButton buttNext = new MBAJButton(DialogText.BUTT_NEXT, true);

	/**
	 * A button to finish the wizard and perform the action it contains
	 */
	protected JButton buttFinish = new MBAJButton(DialogText.BUTT_FINISH, true);

	/**
	 * A button to cancel and not perform any action
	 */
	protected JButton buttCancel = new MBAJButton(DialogText.BUTT_CANCEL, true);

	/**
	 * A button to provide help on the wizard and / or current slide
	 */
	protected JButton buttHelp = new MBAJButton(DialogText.BUTT_HELP, true);

	/**
	 * The current action listener for the next button
	 */
	protected ActionListener nextListener;

	/**
	 * The current action listener for the previous button
	 */
	protected ActionListener prevListener;

	/**
	 * The current action listener for the finish button
	 */
	protected ActionListener finishListener;

	/**
	 * The panel displayed in the current card
	 */
	private StatePanel currentPanel;

	/**
	 * An action to be run when Help is invoked
	 */
	private Action helpAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			Browser.launch(
					Wizard.this,
					null != currentPanel ? currentPanel
							.getHelpContext(getStatusText()) : null);
		}
	};

	/**
	 * Creates the wizard for the given owner and objects
	 */
	public Wizard(Frame owner, Map sigObj, Map cardObj) {
		// super(owner) returns before this class's field initializers run, so the buttons and
		// helpAction exist by the time initialize() uses them.
		super(owner);
		initialize();
		this.sigObj = sigObj;
		this.cardObj = cardObj;
		commonData = CommonData.getInstance();
		// Runs last so subclasses can use sigObj, cardObj and commonData. A subclass's own field
		// initializers have not run yet at this point, so initState must not rely on them.
		initState();
	}

	/**
	 * Adds a panel to the wizard card panel
	 * 
	 * @param card
	 *            the panel to display in a card of the wizard
	 */
	protected void addCard(JPanel card) {
		// Cards are added hidden and appear only through showCard.
		card.setVisible(false);
		getWizPanel().add(card);
	}

	/**
	 * Removes a panel from the wizard card panel
	 * 
	 * @param card
	 *            the panel to remove a card of the wizard
	 */
	protected void removeCard(JPanel card) {
		getWizPanel().remove(card);
	}

	/**
	 * This method initializes wizPanel
	 * 
	 * @return com.hp.atrust.dialogs.WizPanel
	 */
	protected WizPanel getWizPanel() {
		if (wizPanel == null) {
			wizPanel = new WizPanel();
			wizPanel.setName("WizPanel");
		}
		return wizPanel;
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setName("Wizard");
		this.setDefaultCloseOperation(Wizard.DISPOSE_ON_CLOSE);
		this.setSize(426, 240);
		this.setModal(true);
		buttCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The token listener is cleared before disposing.
				Token.setTokenListener(null);
				Wizard.this.dispose();
			}
		});
		buttHelp.addActionListener(helpAction);

		JPanel p = new JPanel(new BorderLayout());
		p.setName("WizardContentPanel");
		this.setContentPane(p);
		p.add(getWizPanel(), BorderLayout.CENTER);
		JButton buttons[] = { buttPrev, buttNext, buttFinish, buttCancel,
				buttHelp };
		p.add(getButtonPanel(buttons, false), BorderLayout.SOUTH);

		HotKey.help(p, helpAction);
		// Ctrl+Alt+G runs TreePanel.garbageAction anywhere in the wizard.
		HotKey.add(p, KeyEvent.VK_G, InputEvent.CTRL_MASK | InputEvent.ALT_MASK,
				TreePanel.garbageAction);
	}

	/**
	 * Initializes the panels displayed on wizard cards
	 */
	protected abstract void initState();

	/**
	 * Writes the panel's values into its fields, initializes its special
	 * fields and moves focus to the next element. Errors are passed to the
	 * tracer.
	 * 
	 * @param panel
	 *            the panel whose fields to write
	 */
	protected void queueFieldsWrite(final ATrustStatePanel panel) {
		try {
			panel.writeFields();
			panel.initSpecialFields();
			// The cast and any error from the panel are caught below and passed to the tracer
			// instead of propagating.
			DefaultFocusManager man = (DefaultFocusManager) FocusManager
					.getCurrentManager();
			Component comp = man.getLastComponent(SwingUtilities
					.getRootPane(panel));
			// Moves focus to the component that follows the last one in the root pane.
			man.focusNextComponent(comp);
		} catch (Throwable t) {
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * Shows the dialog, centered over the parent
	 */
	public void show() {
		if (!isDisplayable()) {
			addNotify();
		}
		Rectangle screenSize = new Rectangle(getToolkit().getScreenSize());
		Dimension d = getPreferredSize();
		// Keeps the dialog no larger than the screen. This preferred size replaces the size set in
		// initialize().
		d.width = Math.min(d.width, screenSize.width);
		d.height = Math.min(d.height, screenSize.height);
		Component parent = getParent();
		Rectangle r = null;
		if (null != parent) {
			r = parent.getBounds();
		}
		if (null == r || 0 == r.width || 0 == r.height) {
			r = screenSize;
		}
		// Centers on the parent, or on the screen if there is no parent or it has no size, and
		// clamps to the top-left edge. A parent at x=100 and 800 wide with a 426-wide dialog gives
		// x=(800-426)/2+100=287.
		int x = Math.max((r.width - d.width) / 2 + r.x, 0);
		int y = Math.max((r.height - d.height) / 2 + r.y, 0);
		this.setBounds(x, y, d.width, d.height);
		super.show();
	}

	/**
	 * Hides the dialog
	 * 
	 */
	public void hide() {
		super.hide();
	}

	/**
	 * Closes the dialog
	 * 
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * Switches to a different panel in the wizard
	 * 
	 * @param panel
	 *            the panel to display
	 */
	protected void showCard(StatePanel panel) {
		currentPanel = panel;
		resetStatus();
		getWizPanel().showCard(panel);
		setTitle(panel.getTitle() + commonData.notice);
	}

	/**
	 * removes all buttons, initializes this dialog to not contain any buttons,
	 * and removes listeners from the previous/next/finish buttons
	 */
	public void removeButtons() {
		// Runs later on the event thread, so the buttons are still visible when this method
		// returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateButtons(null, null, null);
				buttPrev.setVisible(false);
				buttNext.setVisible(false);
				buttFinish.setVisible(false);
				buttCancel.setVisible(false);
				buttHelp.setVisible(false);
			}
		});
	}

	/**
	 * enables or disables all buttons
	 * 
	 * @param b
	 *            indicates whether to enable (true) or disable (false) all
	 *            buttons
	 */
	public void enableButtons(boolean b) {
		// Help is never disabled here.
		buttPrev.setEnabled(b && null != prevListener);
		buttNext.setEnabled(b && null != nextListener);
		buttFinish.setEnabled(b && null != finishListener);
		buttCancel.setEnabled(b);
	}

	/**
	 * enables or disables the next button only
	 * 
	 * @param b
	 *            indicates whether to enable the next button
	 * @param tip
	 *            the tool tip to show while the button is disabled
	 */
	public void enableNext(boolean b, String tip) {
		// Next stays disabled without a listener even when b is true. The tip is cleared whenever
		// the button is enabled.
		buttNext.setEnabled(b && null != nextListener);
		if (b) {
			tip = null;
		}
		buttNext.setToolTipText(tip);
	}

	/**
	 * updates the current buttons: removes the current listeners, adds the new
	 * ones, enables the buttons if the listeners aren't null, disables them
	 * otherwise
	 * 
	 * @param prev
	 *            the previous listener to add, or null to remove / disable
	 * @param next
	 *            the next listener to add, or null to remove / disable
	 * @param finish
	 *            the finish listener to add, or null to remove / disable
	 */
	public void updateButtons(ActionListener prev, ActionListener next,
			ActionListener finish) {
		if (null != prevListener) {
			buttPrev.removeActionListener(prevListener);
		}
		buttPrev.addActionListener(prev);
		buttPrev.setEnabled(null != prev);
		// The stored listeners are what the next call removes and what enableButtons and
		// enableNext check.
		prevListener = prev;
		if (null != nextListener) {
			buttNext.removeActionListener(nextListener);
		}
		if (null != next) {
			buttNext.addActionListener(next);
			// If both next and finish are given, finish becomes the default button because it is
			// set last. If neither is given, the previous default button is kept.
			getRootPane().setDefaultButton(buttNext);
		}
		buttNext.setEnabled(null != next);
		nextListener = next;
		if (null != finishListener) {
			buttFinish.removeActionListener(finishListener);
		}
		if (null != finish) {
			buttFinish.addActionListener(finish);
			getRootPane().setDefaultButton(buttFinish);
		}
		buttFinish.setEnabled(null != finish);
		finishListener = finish;
	}

	/**
	 * Set the message to display on success
	 * 
	 * @param msg
	 *            the message to display
	 */
	public void setSuccessMsg(String msg) {
		successMsg = msg;
	}

	/**
	 * Sets the functions for the card add and card update actions
	 * 
	 * @param creater
	 *            the creater function
	 * @param updater
	 *            the updater function
	 */
	public void setUpdater(Runnable creater, Runnable updater) {
		this.creater = creater;
		this.updater = updater;
	}
} // End Wizard.java
