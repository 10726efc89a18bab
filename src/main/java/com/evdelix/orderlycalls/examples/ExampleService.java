package com.evdelix.orderlycalls.examples;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;

/**
 * The most basic form of an application specific Service.
 * A fully-featured application would set up resources used by the
 * program here (or the constructor, depending on when they should be
 * set up) and destroy or free them in its shutdown routine.
 */
public class ExampleService extends Service {
	
	/* custom attributes, set in init */
	private String username;
	/**
	 * Set only by init() and cleared by shutdown().
	 */
	private String password;

	/* whether the service is currently running */
	boolean running = false;
	
	public ExampleService(Settings settings) {
		super(settings);
	}
	
	/** is this service *currently* running? */
	public boolean isRunning() {return running;}
	
	/**
	 * A basic authentication method, used as an example here.
	 */
	public boolean authenticate(String testUsername, String testPassword) {
		// Before init() or after shutdown() the stored credentials are null, so equals() fails and
		// authentication returns false.
		if(testUsername==null || testPassword==null) return false;
		if(
			testUsername.equals(username) &&
			testPassword.equals(password))
			{
			return true;
		}
		return false;
	}
	
	public static Service getInstance(Settings settings) {
		// Reuse defaults to true.
		return getInstance(settings, true);
	}
	
	public static Service getInstance(Settings settings, boolean reuse)
	{
		return getInstance(ExampleService.class, settings, reuse);
	}
	
	/**
	 * Returns the ExampleService with the given name.
	 */
	public static ExampleService getInstance(String name) {
		// Throws ClassCastException if a service by that name exists but is not an ExampleService.
		return (ExampleService)Service.getInstanceByName(name);
	}

	/** 
	 * Marks the service running and reads the username and password
	 * from the XML settings.
	 */
	public void init() {
		
		// The service is flagged running before the settings are read.
		running = true;
		log.info("Performing application-specific initialisation.");
		username = settings.getXMLSettings().getAttribute("username");
		password = settings.getXMLSettings().getAttribute("password");
	}
	
	/** Clears the credentials and marks the service stopped. */
	public void shutdown() {
		log.info("Performing post-run cleanup.");
		// After this, authenticate() rejects every pair until init() runs again.
		username = null;
		password = null;
		running = false;
	}

}
