package com.hp.atrust.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The card deck of a Wizard. Every card fills the whole panel and only the shown card is visible.
 * The preferred size is that of the largest card, shown or not, so the wizard keeps its size while
 * it moves from card to card.
 */
public class WizPanel extends JPanel {
	public WizPanel() {
		super(new DeckLayout());
	}

	/**
	 * Makes panel the only visible card. A panel that is not a card yet is added first.
	 */
	public void showCard(JPanel panel) {
		if (panel.getParent() != this) {
			add(panel);
		}
		Component[] cards = getComponents();
		for (int i = 0; i < cards.length; i++) {
			cards[i].setVisible(cards[i] == panel);
		}
		revalidate();
		repaint();
	}

	/**
	 * Gives every child the whole inner area. Unlike CardLayout it needs no name per card, so cards
	 * can be added with add(card) and removed at any time.
	 */
	private static class DeckLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			Dimension d = new Dimension(0, 0);
			Component[] cards = parent.getComponents();
			for (int i = 0; i < cards.length; i++) {
				Dimension p = cards[i].getPreferredSize();
				d.width = Math.max(d.width, p.width);
				d.height = Math.max(d.height, p.height);
			}
			Insets in = parent.getInsets();
			d.width += in.left + in.right;
			d.height += in.top + in.bottom;
			return d;
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets in = parent.getInsets();
			int w = parent.getWidth() - in.left - in.right;
			int h = parent.getHeight() - in.top - in.bottom;
			Component[] cards = parent.getComponents();
			for (int i = 0; i < cards.length; i++) {
				cards[i].setBounds(in.left, in.top, w, h);
			}
		}
	}
}
