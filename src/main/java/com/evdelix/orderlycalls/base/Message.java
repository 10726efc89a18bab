package com.evdelix.orderlycalls.base;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * LinkedHashMap keeps keys in arrival order, so toString writes the headers in the order they were
 * added.
 */
public class Message extends LinkedHashMap {
	/**
	 * Lines of the message that came without a key.
	 */
	StringBuffer freeform = new StringBuffer();

	boolean complete = false;

	public void addPair(Pair pair) {
		// Pairs keyed "OrderlyCallsNoKey" go to freeform as one line each, ending with CRLF.
		if (!pair.key.equals("OrderlyCallsNoKey")) {
			this.put(pair.key, pair.value);
		} else {
			freeform.append(pair.value);
			freeform.append("\r\n");
		}
	}

	public String getValue(String key) {
		return (String)this.get(key);
	}
	
	/**
	 * Writes "Key: value" plus CRLF per entry, then freeform, then a blank line ending the
	 * message, e.g. {Action=Ping} gives "Action: Ping\r\n\r\n".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator it = this.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			sb.append(key+": "+this.get(key)+"\r\n");
		}
		sb.append(freeform.toString());
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Add a key/value pair to this Message.
	 * @param key the key
	 * @param value the value
	 */
	public void addPair(String key, String value) {
		// Always goes to the map, never to freeform. Re-adding a key replaces its value but keeps
		// its first position.
		this.put(key, value);
	}

	/**
	 * @return the freeform
	 */
	public StringBuffer getFreeform() {
		return freeform;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * @param freeform the freeform to set
	 */
	public void setFreeform(StringBuffer freeform) {
		this.freeform = freeform;
	}
	
}
