package com.evdelix.orderlycalls.asterisk.manager.event;

/**
 * Receives the events that a ManagerClient reads from Asterisk.
 */
public interface ManagerEventListener {
	/**
	 * Called, in a thread of its own, for each event of a ManagerClient
	 * this listener is added to.
	 * @param e The event, with its ManagerClient set.
	 */
	void handleManagerEvent(ManagerEvent e);
}
