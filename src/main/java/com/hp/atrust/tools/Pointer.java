package com.hp.atrust.tools;

import java.awt.Cursor;
import java.awt.Window;

/** Provide functionality to show a busy cursor for a window.
	*/
public class Pointer
{
	/** Set the system busy cursor
	*/
	static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	/** Set the system default cursor
	*/
	static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Only one window holds the wait cursor at a time; this remembers it so normal() or the next
	 * busy() call can restore it.
	 */
	static Window wc = null;

	/** Sets the busy cursor for the active window.
	*/
	public static void	busy()
	{
		busy(Tracer.getTopWindow());
	}

	/** Sets the busy cursor for a special window.
	* @param w	The window to get the busy cursor.
	*/
	public static void	busy(Window w)
	{
		// Restore the previous window first, so switching windows never leaves two showing the
		// wait cursor.
		if (null != wc)
			wc.setCursor(DEFAULT_CURSOR);
		wc = w;
		if (null != wc)
			wc.setCursor(WAIT_CURSOR);
	}

	/** Resets the cursor for a busy window.
	*/
	public static void	normal()
	{
		if (null != wc)
		{
			wc.setCursor(DEFAULT_CURSOR);
			// Cleared so a repeated normal() call does nothing.
			wc = null;
		}
	}
}
