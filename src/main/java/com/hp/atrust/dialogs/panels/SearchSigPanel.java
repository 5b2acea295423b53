package com.hp.atrust.dialogs.panels;

import com.hp.atrust.cmsUtil.CmsSearcher;
import com.hp.atrust.commonRes.DialogText;
import com.hp.atrust.constants.Sig;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.StateDialog;
import com.hp.atrust.explorer.CommonData;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The search signature panel.
 *
 * The first-tier search screen.  This collects the subscriber's given name, surname and date of birth.
 * On "search" a query is made (via the CmsSearcher) and the dialog is closed.
 *
 */

@SuppressWarnings("serial")
public class SearchSigPanel extends ATrustStatePanel implements ActionListener
{

	private JPanel ivjPanelPerson = null;
	private LimitedField ivjGivenName = null;
	private LimitedField ivjSurName = null;
	private DateField ivjDateOfBirth = null;
	private JButton ivjJButtonSearch = null;

	private static final ResourceBundle resSE
	= ResourceBundle.getBundle("crs"); //$NON-NLS-1$

	private static CommonData commonData = CommonData.getInstance();

	/**
	 * Constructs the search panel.
	 *
	 */
	public SearchSigPanel()
	{
		// "searchsig" is the panel name. In StatePanel it selects the "title_searchsig" resource
		// and the panel value in the help context.
		super(STATE_SEARCHSIG, new HashMap(), "searchsig", true);

		// The action is set before initialize() so it is in place before any field is built.
		cccpAction = CccpAction.DB_SEARCH;

		initialize();
	}
    
    // overridden
    public JButton[] getButtons()
    {
        // Search is the only button this panel offers.
        return new JButton[] { getButtonSearch() };
    }
    
	/**
	 * Adds the fields to the panel for display.
	 */
	private void initialize()
	{
		try {

			setName("SearchSigPanel"); //$NON-NLS-1$
			setLayout(new BorderLayout());
			// getPanelPerson() must run before the addField calls. It is what creates the field
			// objects, and addField takes the fields directly, so they would still be null
			// otherwise.
			this.add(getPanelPerson(),
				 "Center"); //$NON-NLS-1$

			addField(Sig.GIVEN_NAME, ivjGivenName,
								true, true, false);

			addField(Sig.SURNAME, ivjSurName,
								true, true, false);

			addField(Sig.DATE_OF_BIRTH,
								ivjDateOfBirth, true, true, false);
    
      
		} catch (Throwable e)
		{
			// Any failure goes to handleException, which can leave the panel only partly built.
			handleException(e);
		}
	}

	/**
	 * Initiates the search and closes the dialog.
	 * Called when this panel's "Search" button is pressed.
	 *
	 * @param e the information interpreted from the button press action.
	 *
	 * @see #getKeyValues
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			// The window below is disposed whether or not readFields() succeeded and the search
			// ran.
			if (readFields())
				CmsSearcher.search(getKeyValues(), this);

			// The root is cast to Window. If it is not a window, or is null, the exception is
			// passed to the tracer.
			Window w = (Window) SwingUtilities.getRoot(this);
			w.dispose();
		}
		catch (Throwable t)
		{
			commonData.tracer.handleError(t);
		}
	}

	/**
	 * Collects the fields in a panel.
	 *
	 * @return the panel of fields
	 */
	private JPanel getPanelPerson()
	{
		if (ivjPanelPerson == null)
		{
			try {
				ivjPanelPerson = new JPanel();
				ivjPanelPerson.setName("PersonPanel"); //$NON-NLS-1$
				ivjPanelPerson.setLayout(new DialogLayout());
				ivjPanelPerson.setBorder(new EmptyBorder(12, 8, 8, 8));
				ivjPanelPerson.add(new JLabel(resSE.getString("label_GivenName") //$NON-NLS-1$
					));
				ivjPanelPerson.add(getGivenName());
				ivjPanelPerson.add(new JLabel(resSE.getString("label_Surname") //$NON-NLS-1$
					));
				ivjPanelPerson.add(getSurName());
				ivjPanelPerson.add(new JLabel(resSE.getString("label_DateOfBirth") //$NON-NLS-1$
					));
				ivjPanelPerson.add(getDateOfBirth());
			} catch (Throwable e)
			{
				handleException(e);
			}
		}
		return ivjPanelPerson;
	}

	/**
	 * Returns the given name field, for use.
	 *
	 * @return the given name field.
	 */
	private LimitedField getGivenName()
	{
		if (ivjGivenName == null)
		{
			try {
				// Names are limited to 64 characters.
				ivjGivenName = new InternationalField(64);
				ivjGivenName.setName("GivenName"); //$NON-NLS-1$
				ivjGivenName.setEmptyNotAllowed(true);
			} catch (Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjGivenName;
	}

	/**
	 * Returns the surname name field, for use.
	 *
	 * @return the surname name field.
	 */
	private LimitedField getSurName()
	{
		if (ivjSurName == null)
		{
			try {
				ivjSurName = new InternationalField(64);
				ivjSurName.setName("SurName"); //$NON-NLS-1$
				ivjSurName.setEmptyNotAllowed(true);
			} catch (Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjSurName;
	}

	/**
	 * Returns the date of birth field, for use.
	 *
	 * @return the date of birth field.
	 */
	private DateField getDateOfBirth()
	{
		if (ivjDateOfBirth == null)
		{
			try {
				// The age limits come from configuration, defaulting to 14 and 200 years.
				int minAge = commonData.getInt(
										"limits.age.min", 	//$NON-NLS-1$
								14
					);

				// Latest allowed birth date: today at 23:59:59, minus minAge years. With the
				// default 14, someone who turns 14 today is accepted.
				Calendar maxDate = Calendar.getInstance();
				maxDate.set(Calendar.HOUR_OF_DAY, 23);
				maxDate.set(Calendar.MINUTE, 59);
				maxDate.set(Calendar.SECOND, 59);
				// Calendar.add pins the day to the end of the month. On 29 February, going back 14
				// years lands on 28 February.
				maxDate.add(Calendar.YEAR, -minAge);

				int maxAge = commonData.getInt(
										"limits.age.max",	//$NON-NLS-1$
								200
					);

				// Earliest allowed birth date: today at 00:00:00, minus maxAge years. This gives a
				// range that includes both end days.
				Calendar minDate = Calendar.getInstance();
				minDate.set(Calendar.HOUR_OF_DAY, 00);
				minDate.set(Calendar.MINUTE, 00);
				minDate.set(Calendar.SECOND, 00);
				minDate.add(Calendar.YEAR, -maxAge);

				ivjDateOfBirth = new DateField(minDate, maxDate);
				ivjDateOfBirth.setName("DateOfBirth"); //$NON-NLS-1$
				ivjDateOfBirth.setEmptyNotAllowed(true);
			} catch (Throwable ivjExc)
			{
				handleException(ivjExc);
			}
		}
		return ivjDateOfBirth;
	}

	/**
	 * Returns the search button, for use.
	 *
	 * @return the search button.
	 */
	private JButton getButtonSearch()
	{
		if (ivjJButtonSearch == null)
		{
			try {
				ivjJButtonSearch = new JButton();
				ivjJButtonSearch.setName("ButtonSearch"); //$NON-NLS-1$
				ivjJButtonSearch.setText(DialogText.BUTT_SEARCH);
				ivjJButtonSearch.addActionListener(this);
				// The button can become the dialog's default button, which is triggered by Enter.
				ivjJButtonSearch.setDefaultCapable(true);
			} catch (Throwable e)
			{
				handleException(e);
			}
		}
		return ivjJButtonSearch;
	}

	/**
	 * Debugging method.
	 *
	 * @param args the command line args, which are ignored.
	 */
	public static void main(String[]args)
	{
		try {
			JDialog ivjStateDialog = new StateDialog(commonData.explorer,
				new SearchSigPanel());
			ivjStateDialog.show();

		} catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}

}
