package com.evdelix.orderlycalls.base;

/**
 * A Definition is a POJO that takes a tag, className and settingsName
 * to identify a class.
 * Definitions are used to know what class to instantiate for a given tag,
 * and also what its expected Settings object will be.
 */
public class Definition {

	/**
	 * String identifier of this Definition.
	 */
	String tag;
	/**
	 * The class name for this Definition.
	 */
	String className;
	/**
	 * The class name for the expected settings of this Definition.
	 */
	String settingsName;
	/**
	 * Get the class name for this Definition.
	 * @return The class name for this definition.
	 */
	public String getClassName() {
		return className;
	}
	/**
	 * Set the class name to the given String.
	 * @param className The class name to associate with this Definition.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
	/**
	 * The expected class name for the Settings of this class.
	 * @return the expected settings class name.
	 */
	public String getSettingsName() {
		return settingsName;
	}
	/**
	 * Set the expected settings class for this Definition.
	 * @param settingsName the expected settings class.
	 */
	public void setSettingsName(String settingsName) {
		this.settingsName = settingsName;
	}
	/**
	 * Get the tag for this Definition.
	 * @return The tag for this Definition.
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * Set the tag for this Definition.
	 * @param tag The tag for this Definition.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * Create a new Definition object.
	 * @param tag the tag for this Definition.
	 * @param className the class to associate with the tag.
	 * @param settingsName the expected class name for the settings.
	 */
	public Definition(String tag, String className, String settingsName) {
		// Maps a tag to the class to build and the Settings class it expects.
		this.tag = tag;
		this.className = className;
		this.settingsName = settingsName;
		// A null or empty settingsName falls back to the base Settings class. setSettingsName does
		// not apply this default.
		if (this.settingsName == null || this.settingsName.equals("")) {
			this.settingsName = "com.evdelix.orderlycalls.base.Settings";
		}
	}
	/**
	 * Prints Definition information to a comma delimited String.
	 */
	public String toString() {
		// new Definition("m", "a.B", null) prints
		// "m,a.B,com.evdelix.orderlycalls.base.Settings".
		return tag +","+className+","+settingsName;
	}
}
