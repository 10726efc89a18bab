package com.evdelix.orderlycalls.asterisk.manager.event;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.Message;

import java.util.Iterator;

/**
 * An asynchronous event that has been received over the Manager layer.
 */
public class ManagerEvent extends Message {
	/**
	 * The name of this event.
	 */
	String type;
	/**
	 * The ManagerClient that received this event.
	 */
	ManagerClient client;

	/**
	 * Create a ManagerEvent object from a raw Message object.
	 * @param message the Message used as input to create this ManagerEvent.
	 */
	public ManagerEvent(Message message) {
		// Copies the source's keys in their original order into this map.
		Iterator i = message.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			put(key, message.get(key));
		}
		// This shares the source's StringBuffer, so appending to either one shows in both.
		setFreeform(message.getFreeform());
		// Null when the message has no Event key. client stays null until a dispatcher sets it.
		type = getValue("Event");
	}

	/**
	 * Get the name of this event.
	 * @return The type of this event.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Return the ManagerClient that initially received this event.
	 * @return The ManagerClient for this event.
	 */
	public ManagerClient getClient() {
		return client;
	}

	/**
	 * Set the ManagerClient for this event.
	 * @param client The ManagerClient that received this event.
	 */
	public void setClient(ManagerClient client) {
		this.client = client;
	}

	/**
	 * Set the type for this ManagerEvent.
	 * @param type The name of this event.
	 */
	public void setType(String type) {
		this.type = type;
	}

}
