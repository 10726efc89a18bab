package com.evdelix.orderlycalls.base;

import org.w3c.dom.Element;

public class Settings {
	/**
	 * Allow for accessing the complete xml encoding of this Settings.
	 */
	Element xmlSettings = null;
	/**
	 * All Settings must have a name.  This will be used to match instances
	 * of this Settings to Service objects.
	 */
	String name = "default";
	
	/**
	 * Get the name of this Settings.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this Settings.
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the XML represented configuration information for this Setting.
	 * @return the xmlSettings encapsulates the configuration information about
	 * this Settings object.
	 */
	public Element getXMLSettings() {
		return xmlSettings;
	}

	public boolean setXMLSettings(Element xmlSettings) {
		this.xmlSettings = xmlSettings;
		// A missing name attribute comes back as an empty string and replaces "default".
		this.name = xmlSettings.getAttribute("name");
		return true;
	}
	
	/**
	 * Two Settings are equal if they are both of the same class and the value
	 * of their name property is equivalent.
	 */
	public boolean equals(Object o) {
		// Null is never an instance, so equals(null) is false. isInstance accepts subclasses, so
		// base.equals(sub) can be true while sub.equals(base) is false.
		if (!this.getClass().isInstance(o))
			return false;
		
		Settings settings = (Settings)o;
		if (name.equals(settings.getName()))
			return true;
		else
			return false;
	}
	
	/**
	 * Prints basic configuration information for this Settings object.
	 */
	public String toString() {
		return "Name: "+name;
	}
}
