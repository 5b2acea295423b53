/*
 * Turns a chip version and card type into a label: only when the card type parses to ExtCard.ACOS
 * does the version index VERS, otherwise empty.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.constants.ExtCard;

public class ChipVers {
	private static final String[] VERS = { "", "A03", "A04/05" };
	
	private final String m_cv, m_ect;

	public ChipVers(String cv, String ect) {
		// A null version yields no label; an empty one becomes "1", selecting VERS[1].
		m_cv = null == cv ? "" : cv.length() == 0 ? "1" : cv;
		m_ect = null == ect ? "" : ect;
	}

	public String toString() {
		String ret = "";
		try {
			int cardType = Integer.parseInt(m_ect);
			if (ExtCard.ACOS == cardType) {
				int vi = Integer.parseInt(m_cv);
				if ((vi >= 0) && (vi < VERS.length))
					ret = VERS[vi];
			}
		}
		catch (Exception e) { }
		return ret;
	}
};
