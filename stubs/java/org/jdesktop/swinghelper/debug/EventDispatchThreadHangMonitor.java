/*
 * Stand-in for org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor of the SwingHelper
 * debug library (not served): reports events that keep the event dispatch thread busy too long.
 * JDK classes only (an EventQueue pushed on the system queue and a daemon timer).
 */
package org.jdesktop.swinghelper.debug;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Times every event dispatch. When one event has run for longer than {@link #HANG_MS}, the
 * stack of the event dispatch thread is printed to System.err, and the total time once the event
 * is done. Time spent waiting for events in a nested dispatch loop (a modal dialog) does not
 * count.
 */
public final class EventDispatchThreadHangMonitor extends EventQueue {

	/** An event running this long counts as a hang. */
	static final long HANG_MS = 1000;

	private static final long CHECK_MS = 100;

	/** The dispatches in progress, innermost first. */
	private final Deque<Dispatch> dispatches = new ArrayDeque<Dispatch>();

	private EventDispatchThreadHangMonitor() {
	}

	/** Installs the monitor on the system event queue. */
	public static void initMonitoring() {
		final EventDispatchThreadHangMonitor monitor = new EventDispatchThreadHangMonitor();
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(monitor);
		new Timer("EventDispatchThreadHangMonitor", true).schedule(new TimerTask() {
			@Override
			public void run() {
				monitor.check();
			}
		}, CHECK_MS, CHECK_MS);
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		Dispatch d = new Dispatch(event, Thread.currentThread());
		synchronized (dispatches) {
			dispatches.push(d);
		}
		long start = System.currentTimeMillis();
		try {
			super.dispatchEvent(event);
		} finally {
			synchronized (dispatches) {
				dispatches.pop();
				Dispatch outer = dispatches.peek();
				if (null != outer) {
					outer.since = System.currentTimeMillis();
				}
			}
			if (d.reported) {
				System.err.println("EDT hang over after " + (System.currentTimeMillis() - start)
						+ " ms: " + event);
			}
		}
	}

	private void check() {
		Dispatch d;
		synchronized (dispatches) {
			d = dispatches.peek();
			if (null == d || d.reported || System.currentTimeMillis() - d.since < HANG_MS) {
				return;
			}
		}
		StackTraceElement[] stack = d.thread.getStackTrace();
		for (StackTraceElement e : stack) {
			if ("dispatchEvent".equals(e.getMethodName())) {
				break;
			}
			if ("getNextEvent".equals(e.getMethodName()) && EventQueue.class.getName().equals(e.getClassName())) {
				// Idle in a nested loop: only the time after it counts.
				synchronized (dispatches) {
					d.since = System.currentTimeMillis();
				}
				return;
			}
		}
		d.reported = true;
		Exception hang = new Exception("EDT busy for " + (System.currentTimeMillis() - d.since)
				+ " ms with " + d.event);
		hang.setStackTrace(stack);
		hang.printStackTrace();
	}

	/** One event being dispatched. */
	private static final class Dispatch {
		final AWTEvent event;
		final Thread thread;
		/** Start of the time that counts. */
		volatile long since = System.currentTimeMillis();
		volatile boolean reported;

		Dispatch(AWTEvent event, Thread thread) {
			this.event = event;
			this.thread = thread;
		}
	}
}
