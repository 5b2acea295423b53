/*
 * Modal dialog that shows one checkbox per SearchDataEntry so the user can choose which entries
 * are visible. initCheckBoxEntries lays the checkboxes out in a grid and keys them by entry key.
 * Each show() copies the entries' visible and required flags onto the boxes, and OK copies the
 * selections back into the entries' visible flag before hiding. Callers read getClickedOk() after
 * the modal setVisible(true) returns to learn whether OK or Cancel was pressed. The getter methods
 * build UI parts lazily, and errors go to the shared tracer.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.bugfix.MBAJButton;
import com.hp.atrust.commonRes.DialogText;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CheckBoxSetDlg extends JDialog {

	private JButton ivjCancelButton = null;
	private JPanel ivjJDialogContentPane = null;
	private JPanel ivjJPanel1 = null;
	private JButton ivjOkButton = null;
	private JPanel ivjSelectorPanel = null;

	// search entries and the map of entry keys to JCheckBox components
	protected ArrayList				entries;
	/**
	 * Filled by initCheckBoxEntries; a duplicate entry key replaces the earlier mapping, so only
	 * the last checkbox for that key is read or updated.
	 */
	protected HashMap				checkBoxes;
	
	/**
	 * True only after OK; Cancel sets it false, and closing the window with the frame button
	 * leaves whatever value it last had (initially false).
	 */
	protected boolean ok;

	IvjEventHandler ivjEventHandler = new IvjEventHandler();

	/**
	 * Shared by both buttons; routes each action by comparing its source with the lazily created
	 * buttons.
	 */
	class IvjEventHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == CheckBoxSetDlg.this.getOkButton())
				connEtoC1(e);
			if (e.getSource() == CheckBoxSetDlg.this.getCancelButton())
				connEtoC2();
		};
	};

	public CheckBoxSetDlg() {
		super();
		initialize();
	}

	public CheckBoxSetDlg(Dialog owner) {
		super(owner);
		initialize();
	}

	public CheckBoxSetDlg(Frame owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Places the box at grid cell (col, row) anchored top-left, so the grid fills from the
	 * top-left corner.
	 */
	protected void addField(String key, String name, boolean selected, int row, int col) {
		// Create checkbox and map it according to its key
		JCheckBox cb = new JCheckBox(name, selected);
		checkBoxes.put(key, cb);
		// create layout constraints			
		GridBagConstraints c = new GridBagConstraints(col, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(2, 5, 2, 5), 0, 0);
		// add checkbox to panel
		this.getSelectorPanel().add(cb, c);
	}
	
	protected void clickedCancel() {
		ok = false;
		setVisible(false);
	}

	protected void clickedOk() {
		ok = true;
		// Entries are updated before hiding because, with the dialog modal, hiding lets the
		// caller's setVisible(true) return and read them.
		updateCheckBoxEntries();
		setVisible(false);
	}

	private void connEtoC1(ActionEvent arg1) {
		try {
			clickedOk();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC2() {
		try {
			clickedCancel();
		} catch (Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Built on first call and reused; if construction throws, the error is traced and the field
	 * may stay null. The other lazy getters follow the same pattern.
	 */
	private JButton getCancelButton() {
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new MBAJButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText(DialogText.BUTT_CANCEL);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCancelButton;
	}
	
	/**
	 * 
	 * @return true if Ok was clicked, otherwise false
	 */
	public boolean getClickedOk() {
		return ok;
	}

	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				ivjJDialogContentPane.setLayout(new BorderLayout());
				// Buttons go in the south strip and the checkbox grid fills the center.
				getJDialogContentPane().add(getJPanel1(), "South");
				getJDialogContentPane().add(getSelectorPanel(), "Center");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}

	private JPanel getJPanel1() {
		if (ivjJPanel1 == null) {
			try {
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("JPanel1");
				ivjJPanel1.setLayout(new GridBagLayout());

				GridBagConstraints constraintsOkButton = new GridBagConstraints();
				constraintsOkButton.gridx = 0;
				constraintsOkButton.gridy = 0;
				constraintsOkButton.anchor = GridBagConstraints.EAST;
				// The OK cell takes all spare width, so with the east anchor both buttons sit at
				// the right edge.
				constraintsOkButton.weightx = 1.0;
				constraintsOkButton.insets = new Insets(5,5,5,5);
				getJPanel1().add(getOkButton(), constraintsOkButton);

				GridBagConstraints constraintsCancelButton = new GridBagConstraints();
				constraintsCancelButton.gridx = 1;
				constraintsCancelButton.gridy = 0;
				constraintsCancelButton.anchor = GridBagConstraints.EAST;
				constraintsCancelButton.insets = new Insets(5,5,5,5);
				getJPanel1().add(getCancelButton(), constraintsCancelButton);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel1;
	}

	private JButton getOkButton() {
		if (ivjOkButton == null) {
			try {
				ivjOkButton = new MBAJButton();
				ivjOkButton.setName("OkButton");
				ivjOkButton.setText(DialogText.BUTT_OK);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjOkButton;
	}

	private JPanel getSelectorPanel() {
		if (ivjSelectorPanel == null)
			try {
				ivjSelectorPanel = new JPanel();
				ivjSelectorPanel.setName("SelectorPanel");
				ivjSelectorPanel.setLayout(new GridBagLayout());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		return ivjSelectorPanel;
	}

	private void handleException(Throwable exception) {
		CommonData.getInstance().tracer.traceError(exception);
	}
	

	/**
	 * Fills the dialog with the set of checkboxes according
	 * to the search entries inside the arraylist
	 * @param entries
	 */
	public void initCheckBoxEntries(ArrayList entries) {
		this.entries = entries;
		this.checkBoxes = new HashMap();

		// get the number of entries and determine how many
		// rows per column are needed
		int count = entries.size();
		// Rows per column are chosen so at most four columns are used: up to 10 entries give one
		// column, 11 to 16 two, 17 to 27 three, more give four, with the division rounding up. For
		// 13 entries maxRows = (13+1)/2 = 7, giving columns of 7 and 6; for 30 entries (30+3)/4 =
		// 8, giving 8, 8, 8 and 6.
		int maxRows = count;
		if(count > 27)
			maxRows = (count + 3) / 4;
		else if(count > 16)
			maxRows = (count + 2) / 3;
		else if(10 < count)
			maxRows = (count + 1) / 2;
		int row = 0;
		int col = 0;
		
		// add checkboxes
		for (int i = 0; i < count; ++i) {
			SearchDataEntry entry = (SearchDataEntry) entries.get(i);
			// add the checkbox for this search entry
			addField(entry.key, entry.name, entry.visible, row, col);
			// update layout coordinates
			if (++row >= maxRows) {
				++col;
				row = 0;
			}
		}
	}

	private void initConnections() throws Exception {
		getOkButton().addActionListener(ivjEventHandler);
		getCancelButton().addActionListener(ivjEventHandler);
	}

	private void initialize() {
		try {
			setName("SearchDataCustomizerDlg");
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setTitle(resSignatoryExplorer.getString("title_SelectSearchFields"));
			// Initial size only; show() replaces the bounds with the preferred size on first
			// display.
			setSize(426, 240);
			setModal(true);
			setResizable(false);
			setContentPane(getJDialogContentPane());
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// Outer padding around the checkbox grid.
		getSelectorPanel().setBorder(new EmptyBorder(25, 25, 25, 25));
	}

	/**
	 * Stand-alone demo: thirteen sample entries give two columns of 7 and 6, and after OK the list
	 * is printed with its updated flags.
	 */
	public static void main(String[] args) {
			CheckBoxSetDlg dlg = new CheckBoxSetDlg();
			ArrayList entries = new ArrayList();
			entries.add(new SearchDataEntry("CIN", "CIN", null, true));
			entries.add(new SearchDataEntry("GivenName", "GivenName", null, true));
			entries.add(new SearchDataEntry("SurName", "SurName", null, false));
			entries.add(new SearchDataEntry("DateOfBirth", "DateOfBirth", null, true));
			entries.add(new SearchDataEntry("PlaceOfBirth", "PlaceOfBirth", null, true));
			entries.add(new SearchDataEntry("EmailAddress", "EmailAddress", null, false));
			entries.add(new SearchDataEntry("Title", "Title", null, true));
			entries.add(new SearchDataEntry("SexCode", "SexCode", null, true));
			entries.add(new SearchDataEntry("Pseudonym", "Pseudonym", null, true));
			entries.add(new SearchDataEntry("PrintLine1", "PrintLine1", null, true));
			entries.add(new SearchDataEntry("PrintLine2", "PrintLine2", null, true));
			entries.add(new SearchDataEntry("PrintLine3", "PrintLine3", null, false));
			entries.add(new SearchDataEntry("PrintLine4", "PrintLine4", null, false));
			dlg.initCheckBoxEntries(entries);
			dlg.setVisible(true);
			if(dlg.getClickedOk()) {
				dlg.updateCheckBoxEntries();
				System.out.println(entries);
			}
	}

	/**
	 * Set after the first show so placement and sizing happen only once; later shows keep the
	 * current position.
	 */
	private boolean placedAndSized = false;
	
	/**
	 * Reached from setVisible(true) through AWT's show chain.
	 */
	public void show() {
		if(!placedAndSized) {
			// Creating the native peer first lets getPreferredSize account for the real layout.
			if(!isDisplayable())
				addNotify();
			Dimension d = getPreferredSize();
			Rectangle r = getParent().getBounds();
			// A parent with zero width or height gives no usable area, so the dialog is centered
			// on the screen instead.
			if ((0 == r.width) || (0 == r.height))
				r = new Rectangle(this.getToolkit().getScreenSize());
			// Centers within r and clamps to 0; e.g. a parent of 800x600 at (100,50) and a dialog
			// of 400x200 give x = 200+100 = 300 and y = 200+50 = 250.
			int x = Math.max((r.width - d.width) / 2 + r.x, 0);
			int y = Math.max((r.height - d.height) / 2 + r.y, 0);
			setBounds(x, y, d.width, d.height);
			placedAndSized = true;
		}
		// Refreshed on every show so a reopened dialog reflects the entries' current flags rather
		// than selections the user cancelled.
		updateCheckBoxes();
		super.show();
	}
	
	/**
	 * updates the visible state in the search field table
	 */
	protected void updateCheckBoxEntries() {
		// Each entry's key must be in checkBoxes, which holds while the list is unchanged since
		// initCheckBoxEntries; a missing key makes cb null and throws. Required entries have
		// forced, disabled boxes, so their visible ends up true.
		if(null != entries) {
			for(int i = 0; i < entries.size(); ++i) {
				SearchDataEntry entry = (SearchDataEntry) entries.get(i);
				JCheckBox cb = (JCheckBox) checkBoxes.get(entry.key);
				entry.visible = cb.isSelected();
			}
		}
	}
	
	/**
	 * updates all checkboxes according to the values 
	 * visible and required inside the search field arraylist
	 */
	protected void updateCheckBoxes() {
		if(null != entries) {
			for(int i = 0; i < entries.size(); ++i) {
				SearchDataEntry entry = (SearchDataEntry) entries.get(i);
				JCheckBox cb = (JCheckBox) checkBoxes.get(entry.key);
				// Required entries always appear checked and cannot be unchecked; the others
				// follow visible.
				cb.setSelected(entry.visible || entry.required);
				cb.setEnabled(!entry.required);
			}
		}
	}

	/**
	 * Loaded once at class initialization; supplies the dialog title.
	 */
	private static ResourceBundle resSignatoryExplorer = 
		ResourceBundle.getBundle("crs");

}
