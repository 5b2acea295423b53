/*
 * Looks up localized button labels and dialog titles from the "crs" resource bundle once, at class
 * initialization, and exposes them as string constants. The bundle is resolved for the default
 * locale current at that moment, so a later locale change does not alter these texts.
 */
package com.hp.atrust.commonRes;

import java.util.ResourceBundle;

/**
 * Holds all texts used in dialogs.
 * These are language sensitive and shall only be used as read-only.
 *  */
public class DialogText {

	/**
	 * This has to come before the constants below because static initializers run in textual
	 * order, and the constants would otherwise read a null bundle.
	 */
	private static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");

	/**
	 * getString throws MissingResourceException for an absent key. Thrown here, it fails class
	 * initialization and leaves DialogText unusable for the rest of the run.
	 */
	public static final String BUTT_OK = resSignatoryExplorer.getString("button_OK");
	public static final String BUTT_CLOSE = resSignatoryExplorer.getString("button_Close");
	public static final String BUTT_UPDATE = resSignatoryExplorer.getString("button_Update");
	public static final String BUTT_UPDATECA = resSignatoryExplorer.getString("button_UpdateCA");
	public static final String BUTT_CANCEL = resSignatoryExplorer.getString("button_Cancel");
	public static final String BUTT_PREV = resSignatoryExplorer.getString("button_Previous");
	public static final String BUTT_NEXT = resSignatoryExplorer.getString("button_Next");
	public static final String BUTT_FINISH = resSignatoryExplorer.getString("button_Finish");
	public static final String BUTT_HELP = resSignatoryExplorer.getString("button_Help");
	public static final String BUTT_PRINT = resSignatoryExplorer.getString("button_Print");
	public static final String BUTT_REQUEST = resSignatoryExplorer.getString("button_Request");
	public static final String BUTT_BACK = resSignatoryExplorer.getString("button_Back");
	public static final String BUTT_CLEAR = resSignatoryExplorer.getString("button_Clear");
	public static final String BUTT_EXIT = resSignatoryExplorer.getString("button_Exit");
	public static final String BUTT_INDEX = resSignatoryExplorer.getString("button_Index");
	public static final String BUTT_REFRESH = resSignatoryExplorer.getString("button_Refresh");
	public static final String BUTT_SEARCH = resSignatoryExplorer.getString("button_Search");
	public static final String BUTT_RETRY = resSignatoryExplorer.getString("button_Retry");
	public static final String BUTT_DO = resSignatoryExplorer.getString("button_Do");

	/**
	 * The dialog title texts come from the title_ keys of the same bundle.
	 */
	public static final String SUCCESS_TITLE = resSignatoryExplorer.getString("title_Success");
	public static final String INFORMATION_TITLE = resSignatoryExplorer.getString("title_Information");
	public static final String WARNING_TITLE = resSignatoryExplorer.getString("title_Warning");
	public static final String ERROR_TITLE = resSignatoryExplorer.getString("title_Error");
}
