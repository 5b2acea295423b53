/*
 * Checks, under BetterWindowsLookAndFeel, that an MBAJButton becomes its root pane's default
 * button while it has focus and hands the default back when focus leaves. The test calls the
 * button's look-and-feel focus listener directly with built events, so no window or real focus is
 * needed. setUp and tearDown swap the look and feel around each test.
 */
package com.hp.atrust.bugfix;

import static org.junit.Assert.assertSame;

import com.id2tech.util.app.BetterWindowsLookAndFeel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MBAJButtonTest {
	private LookAndFeel saved;

	@Before
	public void setUp() throws Exception {
		saved = UIManager.getLookAndFeel();
		UIManager.setLookAndFeel(new BetterWindowsLookAndFeel());
	}

	@After
	public void tearDown() throws Exception {
		UIManager.setLookAndFeel(saved);
	}

	/**
	 * Picks the focus listener that the button's UI delegate installed, recognised as a
	 * BasicButtonListener. A button without one fails the test with an AssertionError instead of
	 * returning null.
	 */
	private static FocusListener listener(JButton b) {
		for (FocusListener l : b.getFocusListeners()) {
			if (l instanceof BasicButtonListener) {
				return l;
			}
		}
		throw new AssertionError("no button listener");
	}

	@Test
	public void focusedButtonIsDefaultUntilFocusLeavesThenOldDefaultIsBack() {
		JRootPane root = new JRootPane();
		JButton ok = new MBAJButton("OK");
		MBAJButton other = new MBAJButton("Other", 'O');
		root.getContentPane().add(ok);
		root.getContentPane().add(other);
		root.setDefaultButton(ok);
		FocusListener l = listener(other);

		l.focusGained(new FocusEvent(other, FocusEvent.FOCUS_GAINED));
		assertSame(other, root.getDefaultButton());
		l.focusLost(new FocusEvent(other, FocusEvent.FOCUS_LOST));
		assertSame(ok, root.getDefaultButton());
	}
}
