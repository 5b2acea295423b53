/*
 * Stand-in for org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager of the
 * SwingHelper debug library (not served): a RepaintManager that reports Swing components being
 * changed outside the event dispatch thread. JDK classes only.
 */
package org.jdesktop.swinghelper.debug;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Prints a stack trace to System.err whenever a showing component is invalidated or marked dirty
 * from a thread other than the event dispatch thread. A repaint() called directly by program code
 * is thread-safe and not reported; a repaint() that a Swing method makes on its own behalf (for
 * example JLabel.setText) means that method ran on the wrong thread, and is reported.
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {

	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		check(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
		check(c);
		super.addDirtyRegion(c, x, y, w, h);
	}

	private static void check(JComponent c) {
		if (SwingUtilities.isEventDispatchThread() || !c.isShowing()) {
			return;
		}
		Exception violation = new Exception("EDT violation: " + c.getClass().getName()
				+ " changed on thread " + Thread.currentThread().getName());
		StackTraceElement[] stack = violation.getStackTrace();
		int outerRepaint = -1;
		for (int i = 0; i < stack.length; i++) {
			String method = stack[i].getMethodName();
			if ("imageUpdate".equals(method)) {
				return;
			}
			if ("repaint".equals(method)) {
				outerRepaint = i;
			}
		}
		if (outerRepaint >= 0 && outerRepaint + 1 < stack.length) {
			String caller = stack[outerRepaint + 1].getClassName();
			if (!caller.startsWith("javax.swing.") && !caller.startsWith("java.awt.")) {
				return;
			}
		}
		violation.printStackTrace();
	}
}
