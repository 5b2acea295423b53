package com.hp.atrust.dialogs.panels;

import com.hp.atrust.dialogs.StatusListener;

/**
 * Implemented by panels that let a listener update their status label.
 */
public interface StatusProvider
{
	/**
	 *  sets an object that can receive messages to update the status label
	 *  on the panel.
	 *  @param statusListener the new listener
	 */
	void setStatusListener(StatusListener statusListener);
}
