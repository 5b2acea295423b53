/*
 * Loads the smart-card status images once, when the class is first used, into public static
 * ImageIcon fields, and maps a card status string to one of them. The static initializer has to
 * finish before getIconForStatus can return a loaded image, and any field it did not reach stays
 * null. getIconForStatus checks the status against a fixed sequence of CardStatus constants and
 * falls back to UNKNOWN_CARD.
 */
package com.hp.atrust.commonRes;

import com.hp.atrust.constants.CardStatus;
import com.hp.atrust.crs.Crs;
import com.hp.atrust.tools.Tracer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Holds all images used as status symbol for smart cards.
 *  */
public class CardIcon {

	/**
	 * These fields are assigned only in the static block below. They are public and not final, so
	 * any caller can replace an image for all later lookups.
	 */
	public static ImageIcon REVOKED_CARD;
	public static ImageIcon SUSPENDED_CARD;
	public static ImageIcon CANCELLED_CARD;
	public static ImageIcon CANCELLED_AND_REVOKED_CARD;
	public static ImageIcon CANCELLED_IN_FUTURE_CARD;
	public static ImageIcon ISSUED_CARD;
	public static ImageIcon EXPIRED_CARD;
	public static ImageIcon PENDING_CARD;
	public static ImageIcon PICK_UP_CARD;
	public static ImageIcon UNKNOWN_CARD;
	public static ImageIcon INITIALIZED_CARD;
	public static ImageIcon IN_PRODUCTION_CARD;
	public static ImageIcon PRODUCED_CARD;
	public static ImageIcon UNCONFIRMED_CARD;
	public static ImageIcon NOTUPLOADED_CARD;
	public static ImageIcon INITIAL_PIN_CARD;
	public static ImageIcon IMAGES_MISSING_CARD;
	public static ImageIcon MULTISTEP1_CARD;


	static {
		// Each image is found on the classpath through the class loader of Crs, and the leading
		// slash makes every path absolute from the classpath root. If a resource is absent,
		// getResource yields null and the ImageIcon constructor throws, which ends the block at
		// that line: icons assigned earlier stay loaded and every later field stays null.
		try {
			//resources are loaded relative to the Crs class
			Class baseClass = Crs.class;
			//card status:
			REVOKED_CARD = new ImageIcon(baseClass.getResource("/images/tree/revokedCardStatus.gif"));
			SUSPENDED_CARD = new ImageIcon(baseClass.getResource("/images/tree/suspendedCardStatus.gif"));
			CANCELLED_AND_REVOKED_CARD = new ImageIcon(baseClass.getResource("/images/tree/cancrevCardStatus.gif"));
			CANCELLED_CARD = new ImageIcon(baseClass.getResource("/images/tree/cancelledCardStatus.gif"));
			CANCELLED_IN_FUTURE_CARD = new ImageIcon(baseClass.getResource("/images/tree/cancelledInFutureCardStatus.gif"));
			ISSUED_CARD = new ImageIcon(baseClass.getResource("/images/tree/issuedCardStatus.gif"));
			EXPIRED_CARD = new ImageIcon(baseClass.getResource("/images/tree/expiredCardStatus.gif"));
			INITIALIZED_CARD = new ImageIcon(baseClass.getResource("/images/tree/notIssuedYetCardStatus.gif"));
			PENDING_CARD = new ImageIcon(baseClass.getResource("/images/tree/pendingCardStatus.gif"));
			PICK_UP_CARD = new ImageIcon(baseClass.getResource("/images/tree/pickupCardStatus.gif"));
			UNKNOWN_CARD = new ImageIcon(baseClass.getResource("/images/tree/unknownCardStatus.gif"));
			//in production
			IN_PRODUCTION_CARD = new ImageIcon(baseClass.getResource("/images/tree/inproductionCardStatus.gif"));
			PRODUCED_CARD = new ImageIcon(baseClass.getResource("/images/tree/producedCardStatus.gif"));
			UNCONFIRMED_CARD = new ImageIcon(baseClass.getResource("/images/tree/unconfirmedCardStatus.gif"));
			NOTUPLOADED_CARD = new ImageIcon(baseClass.getResource("/images/tree/notarchivedCardStatus.gif"));
			INITIAL_PIN_CARD = new ImageIcon(baseClass.getResource("/images/tree/initialPinCardStatus.gif"));
			IMAGES_MISSING_CARD = new ImageIcon(baseClass.getResource("/images/tree/regImagesMissingCardStatus.gif"));
			MULTISTEP1_CARD = new ImageIcon(baseClass.getResource("/images/tree/multistep1CardStatus.gif"));
		} catch (Throwable th) {
			// The failure is only traced, so class initialization still succeeds and callers get
			// null for the unloaded icons instead of an exception.
			Tracer.getInstance().traceError(th);
		}
	};

	/**
	 * map a command-string for card status to a image-icon.
	 * @param cardStatusString Use cardstatus.xxx-strings as value.
	 * @return the icon related to the status.
	 */
	public static Icon getIconForStatus(String cardStatusString) {
		// Matching uses ==, so a status matches only when it is the very String object held by the
		// CardStatus constant. An equal string created at runtime, or null, passes every test and
		// yields UNKNOWN_CARD.
		if (CardStatus.ISSUED == cardStatusString) {
			return ISSUED_CARD;
		}
		if (CardStatus.INITIALIZED == cardStatusString) {
			return INITIALIZED_CARD;
		}
		if (CardStatus.IN_PRODUCTION == cardStatusString) {
			return IN_PRODUCTION_CARD;
		}
		if (CardStatus.PRODUCED == cardStatusString) {
			return PRODUCED_CARD;
		}
		if (CardStatus.PENDING == cardStatusString) {
			return PENDING_CARD;
		}
		if (CardStatus.CANCELLED == cardStatusString) {
			return CANCELLED_CARD;
		}
		if (CardStatus.CANCELLED_AND_REVOKED == cardStatusString) {
			return CANCELLED_AND_REVOKED_CARD;
		}
		if (CardStatus.SUSPENDED == cardStatusString) {
			return SUSPENDED_CARD;
		}
		if (CardStatus.REVOKED == cardStatusString) {
			return REVOKED_CARD;
		}
		if (CardStatus.UNCONFIRMED == cardStatusString) {
			return UNCONFIRMED_CARD;
		}
		if (CardStatus.NOT_UPLOADED == cardStatusString) {
			return NOTUPLOADED_CARD;
		}
		if (CardStatus.INITIALPIN == cardStatusString) {
			return INITIAL_PIN_CARD;
		}
		if (CardStatus.IMAGES_MISSING == cardStatusString) {
			return IMAGES_MISSING_CARD;
		}
		if (CardStatus.MULTISTEP1 == cardStatusString) {
			return MULTISTEP1_CARD;
		}
		// This is the fallback for every status not tested above.
		return UNKNOWN_CARD;
	}
}
