package com.hp.atrust.dialogs.panels;

import java.net.URLEncoder;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The states implemented as panels.
 *
 */
public abstract class StatePanel extends HelpingPanel
{

	/**
	 * The numbers are not contiguous. getHelpContext sends the raw value as "action", so existing
	 * values should not be renumbered.
	 */
	public static final int STATE_NULL							= 0;
	public static final int STATE_VIEW							= 1;
	public static final int STATE_MODIFY						= 2;
	public static final int STATE_INIT_REG						= 3;
	public static final int STATE_ACTIVATE						= 5;
	public static final int STATE_ADD_CARD						= 6;
	public static final int STATE_REPLACE_CARD					= 7;
	public static final int STATE_ACTIVATE_STEP1				= 11;
	public static final int STATE_ACTIVATE_STEP2				= 12;

	
	public static final int STATE_CANCEL_OF_SERVICE = 21;

	public static final int STATE_REPRINT_PIN = 23;
	public static final int STATE_REPRINT_PUK = 24;
	public static final int STATE_REPRINT_PW = 25;
	public static final int STATE_REVOKE = 26;
	public static final int STATE_SUSPEND = 27;
	public static final int STATE_REINSTATE = 28;
	public static final int STATE_ERROR = 29;
	public static final int STATE_SCAN = 30;

	public static final int STATE_SEARCHSIG = 31;

    public static final int STATE_GET_PUK = 32;

	/**
	 * SearchSigPanel declares its own resSE, which hides this one but loads the same "crs" bundle.
	 */
	protected static ResourceBundle resSE
	= ResourceBundle.getBundle("crs"); //$NON-NLS-1$

	private final String title;
	private final int state;
	private final String panel;

	/**
	 * Instantiates a panel for the given state.
	 *
	 * @param state one of the static state integers defined in this class.
	 *
	 * @see #STATE_NULL
	 * @see #STATE_VIEW
	 * @see #STATE_MODIFY
	 * @see #STATE_INIT_REG
	 * @see #STATE_ACTIVATE
	 * @see #STATE_ADD_CARD
	 * @see #STATE_REPLACE_CARD
	 *
	 * @param panel the panel name for context-sensitive help
	 */
	public StatePanel( int state, String panel)
	{
		this.state = state;
		this.panel = panel;
		String action = getStateName();
		// If "title_<panel>" is absent, "title_Missing" is used. "title_Missing" itself must
		// exist, or the constructor throws MissingResourceException.
		String panelName = resSE.getString( "title_Missing" ); //$NON-NLS-1$
		try { panelName = resSE.getString( "title_" + panel ); } //$NON-NLS-1$
		catch( MissingResourceException mre ) { }
		// A state with no title of its own gets just the panel name as its title.
		if( null == action || action.length() == 0 ) title = panelName;
		else
		{
			// View and Modify produce "<panel> <action>". Every other titled state produces
			// "<action>: <panel>".
			if( state == STATE_VIEW || state == STATE_MODIFY ) title = panelName + " " + action; //$NON-NLS-1$
			else title = action + ": " + panelName; //$NON-NLS-1$
		}
	}

	/**
	 * Returns the resource bundle text for the state
	 * represented in this panel.
	 *
	 * @return the resource bundle text corresponding to the
	 *         given state represented here, or an empty string
	 *         when the state has no title of its own.
	 *
	 * @see #STATE_ACTIVATE
	 * @see #STATE_ADD_CARD
	 * @see #STATE_REPLACE_CARD
	 */
	public String getStateName()
	{
		// Any state without a case here, such as STATE_SEARCHSIG, returns "".
		switch(state)
		{
			case STATE_NULL:
				return ""; //$NON-NLS-1$
			case STATE_VIEW:
				return resSE.getString("title_View"); //$NON-NLS-1$
			case STATE_MODIFY:
				return resSE.getString("title_Modify"); //$NON-NLS-1$
			case STATE_INIT_REG:
				return resSE.getString("title_InitialRegistration"); //$NON-NLS-1$
			case STATE_ACTIVATE:
				return resSE.getString("title_CardPickUp"); //$NON-NLS-1$
			case STATE_ADD_CARD:
				return resSE.getString("title_AddCard"); //$NON-NLS-1$
			case STATE_REPLACE_CARD:
				return resSE.getString("title_ReplaceCard"); //$NON-NLS-1$
			case STATE_ACTIVATE_STEP1:
				return resSE.getString("title_Step1Activation"); //$NON-NLS-1$
			case STATE_ACTIVATE_STEP2:
				return resSE.getString("title_Step2Activation"); //$NON-NLS-1$

			default:
				return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Return the panel title name of this state.
	 * The title is defined in the resources file and
	 * is driven by the state and panel name given when this object is created.
	 *
	 * @return A fully qualified name of this state.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Retrieves the state so that an external agent can control flow.
	 *
	 * @return the state (one of the predefined values in the class).
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Retrieves the string described by the state, panel name and
	 * last field touched as a description for context sensitive help.
	 *
	 * @param stat an optional status text to append
	 *
	 * @return the text string for context sensitive help
	 */
	@Override
	public String getHelpContext(String stat)
	{
		// The result begins with "&" so it can be appended to an existing query. The state, panel
		// and lastField values are not URL-encoded.
		String s = "&action=" + state +
				   "&panel=" + panel;

		if (null != lastField) s += "&field=" + lastField;

		if (null != stat && stat.length() > 0)
			s += "&stat=" + URLEncoder.encode(stat);

		return s;
	}

}
