package com.evdelix.orderlycalls.asterisk.manager.action;

import com.evdelix.orderlycalls.base.Message;

import java.util.Iterator;

/**
 * ManagerResponse represents the return from an Asterisk /manager/
 * request.
 */
public class ManagerResponse extends Message {
	/**
	 * The type of response received, taken from the Response value or,
	 * if that is missing, from the Message value.
	 */
	String type;
	
	/**
	 * Create a ManagerResponse from an incoming Message.
	 * @param message the Message used to construct this response.
	 */
	public ManagerResponse(Message message) {
		// Copies every key in the source's order. The freeform buffer is shared by reference, not
		// copied.
		Iterator i = message.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			put(key, message.get(key));
		}
		setFreeform(message.getFreeform());
		type = getValue("Response");
		// Falls back to Message when there is no Response key. It stays null if neither key is
		// present.
		if (type == null) type = getValue("Message");
	}

}
