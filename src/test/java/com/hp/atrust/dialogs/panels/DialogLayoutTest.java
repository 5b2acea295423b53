/*
 * Checks DialogLayout's placement rules on a panel laid out at 400 by 300. The panel holds two
 * label-and-field pairs, two MyCheckBox instances and a lone label. The expected bounds show that
 * labels share one column as wide as the widest label, and that fields start after the horizontal
 * gap of 8 and fill the rest. Rows are separated by the vertical gap of 6, and lone components
 * take the full width. A second test hides one field and checks that the rows stay paired.
 */
package com.hp.atrust.dialogs.panels;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class DialogLayoutTest {
	/**
	 * With DialogLayout(8, 6), the assertions treat 8 as the gap after the label column and 6 as
	 * the gap between rows.
	 */
	private final JPanel panel = new JPanel(new DialogLayout(8, 6));
	private final JLabel l1 = add(new JLabel("Name:"));
	private final JTextField f1 = add(new JTextField(10));
	private final JLabel l2 = add(new JLabel("A much longer label:"));
	private final JTextField f2 = add(new JTextField(10));
	/**
	 * The constructor argument picks the placement: the asserts expect 0 to span the full width
	 * and 1 to sit in the field column.
	 */
	private final MyCheckBox oneCol = add(new MyCheckBox(0));
	private final MyCheckBox twoCol = add(new MyCheckBox(1));
	private final JLabel lone = add(new JLabel("Lone label"));

	/**
	 * Field initializers run top to bottom, so panel exists before the first add and components
	 * join it in the order they are declared.
	 */
	private <T extends Component> T add(T c) {
		panel.add(c);
		return c;
	}

	/**
	 * A row is as tall as the taller of its two components.
	 */
	private static int h(Component a, Component b) {
		return Math.max(a.getPreferredSize().height, b.getPreferredSize().height);
	}

	@Test
	public void placesPairsOneColumnAndLoneComponents() {
		panel.setSize(400, 300);
		panel.doLayout();
		int labelW = l2.getPreferredSize().width;
		int h1 = h(l1, f1);
		int h2 = h(l2, f2);
		assertEquals(new Rectangle(0, 0, labelW, h1), l1.getBounds());
		// With a 120-pixel label column, for example, the field starts at 128 and is 400 - 128 =
		// 272 wide.
		assertEquals(new Rectangle(labelW + 8, 0, 400 - labelW - 8, h1), f1.getBounds());
		assertEquals(new Rectangle(labelW + 8, h1 + 6, 400 - labelW - 8, h2), f2.getBounds());
		int y = h1 + 6 + h2 + 6;
		int hc = oneCol.getPreferredSize().height;
		assertEquals(new Rectangle(0, y, 400, hc), oneCol.getBounds());
		assertEquals(new Rectangle(labelW + 8, y + hc + 6, 400 - labelW - 8, hc), twoCol.getBounds());
		y += 2 * (hc + 6);
		assertEquals(new Rectangle(0, y, 400, lone.getPreferredSize().height), lone.getBounds());

		Dimension pref = panel.getPreferredSize();
		assertEquals(y + lone.getPreferredSize().height, pref.height);
		// Preferred width is the label column plus the gap plus one field's preferred width,
		// independent of the size set on the panel.
		assertEquals(labelW + 8 + f1.getPreferredSize().width, pref.width);
	}

	@Test
	public void hiddenFieldKeepsLabelsPaired() {
		f1.setVisible(false);
		panel.setSize(400, 300);
		panel.doLayout();
		int labelW = l2.getPreferredSize().width;
		assertEquals(0, l1.getY());
		// The hidden field still leaves its label alone in the first row, so the second label
		// starts one label height plus the gap lower.
		assertEquals(l1.getPreferredSize().height + 6, l2.getY());
		assertEquals(labelW + 8, f2.getX());
		assertEquals(l2.getY(), f2.getY());
	}
}
