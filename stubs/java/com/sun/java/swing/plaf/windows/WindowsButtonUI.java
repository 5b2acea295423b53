/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsButtonUI (part of the Windows JDK's Windows
 * look-and-feel, absent from Linux JDKs): a push-button UI with the Windows classic dotted focus
 * rectangle and pressed fill, built on javax.swing.plaf.basic.BasicButtonUI.
 */
package com.sun.java.swing.plaf.windows;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/** Windows classic push-button UI. */
public class WindowsButtonUI extends BasicButtonUI {

	/** Gap between the button edge and the focus rectangle. */
	private static final int FOCUS_GAP = 4;

	@Override
	protected BasicButtonListener createButtonListener(AbstractButton b) {
		return new WindowsButtonListener(b);
	}

	@Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect,
			Rectangle iconRect) {
		g.setColor(b.getForeground());
		BasicGraphicsUtils.drawDashedRect(g, FOCUS_GAP, FOCUS_GAP, b.getWidth() - 2 * FOCUS_GAP,
				b.getHeight() - 2 * FOCUS_GAP);
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		if (b.isContentAreaFilled()) {
			g.setColor(color("Button.select", b.getBackground().darker()));
			g.fillRect(0, 0, b.getWidth(), b.getHeight());
		}
	}

	private static Color color(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return null == c ? fallback : c;
	}
}
