/*
 * Loads toolbar, tree, dialog and animation images into public static ImageIcon fields once, when
 * the class is first used. Each image is found by an absolute classpath path through the class
 * loader of Crs. There is no lookup method, so the fields themselves are the access point.
 */
package com.hp.atrust.commonRes;

import com.hp.atrust.crs.Crs;
import com.hp.atrust.tools.Tracer;

import javax.swing.ImageIcon;

/**
 * Holds all images used in windows.
 *  */
public class Icons {
	public static ImageIcon SELECTSEARCH;
	public static ImageIcon SEARCH;
	public static ImageIcon HELP;
	public static ImageIcon INITREG;
	public static ImageIcon PICKUP;
	public static ImageIcon REFRESH;
	public static ImageIcon CLEAR;
	public static ImageIcon READER;
	public static ImageIcon STATUS;
	public static ImageIcon SIGNATORY;
	public static ImageIcon IMAGE;
	public static ImageIcon TEXT;
	public static ImageIcon CERT;
	public static ImageIcon CERTS;
	public static ImageIcon PERS;
	public static ImageIcon PERSS;
	public static ImageIcon BUSY;
	public static ImageIcon OK;
	public static ImageIcon ERR;
	public static ImageIcon BLANK;
	public static ImageIcon WARN;
	public static ImageIcon STOP;
	public static ImageIcon CARD_ANIM;
	public static ImageIcon CARD_WORK;
	public static ImageIcon CARD;

	static {
		// A missing resource makes ImageIcon throw on the null URL, so loading stops there: fields
		// already assigned keep their images and all following fields stay null.
		try {
			//resources are loaded relative to the Crs class
			Class baseClas = Crs.class;
			SELECTSEARCH = new ImageIcon(baseClas.getResource("/images/toolbar/selectsearch.gif"));
			SEARCH = new ImageIcon(baseClas.getResource("/images/toolbar/search.gif"));
			HELP = new ImageIcon(baseClas.getResource("/images/toolbar/help.gif"));
			INITREG = new ImageIcon(baseClas.getResource("/images/toolbar/initreg.gif"));
			PICKUP = new ImageIcon(baseClas.getResource("/images/toolbar/pickup.gif"));
			REFRESH = new ImageIcon(baseClas.getResource("/images/toolbar/refresh.gif"));
			CLEAR = new ImageIcon(baseClas.getResource("/images/toolbar/delete.gif"));
			READER = new ImageIcon(baseClas.getResource("/images/toolbar/reader.gif"));
			STATUS = new ImageIcon(baseClas.getResource("/images/toolbar/status.gif"));
			SIGNATORY = new ImageIcon(baseClas.getResource("/images/tree/signatory.gif"));
			IMAGE = new ImageIcon(baseClas.getResource("/images/tree/image.gif"));
			TEXT = new ImageIcon(baseClas.getResource("/images/tree/text.gif"));
			CERT = new ImageIcon(baseClas.getResource("/images/icon/cert.gif"));
			CERTS = new ImageIcon(baseClas.getResource("/images/icon/SelCert.gif"));
			PERS = new ImageIcon(baseClas.getResource("/images/icon/pers.gif"));
			PERSS = new ImageIcon(baseClas.getResource("/images/icon/SelPers.gif"));
			BUSY = new ImageIcon(baseClas.getResource("/images/icon/hourglas.gif"));
			OK = new ImageIcon(baseClas.getResource("/images/icon/ok.gif"));
			ERR = new ImageIcon(baseClas.getResource("/images/icon/error.gif"));
			BLANK = new ImageIcon(baseClas.getResource("/images/icon/blank.gif"));
			WARN = new ImageIcon(baseClas.getResource("/images/icon/warn.gif"));
			STOP = new ImageIcon(baseClas.getResource("/images/stop.gif"));
			CARD_ANIM = new ImageIcon(baseClas.getResource("/images/CardAni.gif"));
			CARD_WORK = new ImageIcon(baseClas.getResource("/images/CardWork.gif"));
			// CARD uses the same file as the pick-up status image in CardIcon, but it is a
			// separate ImageIcon object.
			CARD = new ImageIcon(baseClas.getResource("/images/tree/pickupCardStatus.gif"));
		} catch (Throwable th) {
			// The error is only traced and the class still initializes, so a failure shows up
			// later as null icons rather than as an error.
			Tracer.getInstance().traceError(th);
		}
	};
}
