package com.evdelix.orderlycalls.base;

/**
 * One "Key: value" line of a message. A line without a colon gets the key
 * OrderlyCallsNoKey and keeps the whole line as its value.
 */
public class Pair {
	String key;
	String value;

	/**
	 * Split a line at its first colon and the space after it.
	 * @param line The line to split.
	 */
	public Pair(String line) {
		int colon = line.indexOf(':');
		if (colon < 0) {
			key = "OrderlyCallsNoKey";
			value = line;
			return;
		}
		key = line.substring(0, colon);
		value = line.substring(colon + 1);
		if (value.startsWith(" ")) value = value.substring(1);
	}
}
