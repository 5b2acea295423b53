/*
 * LimitedField built with 5, whose preferred width is fixed to the shared static width while
 * height comes from the superclass.
 */
package com.hp.atrust.dialogs.panels;

import java.awt.Dimension;

class ZIPField extends LimitedField {
	protected static int width = 54;
	ZIPField() {
		super(5);
	}
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = width;
		return d;
	}
}
