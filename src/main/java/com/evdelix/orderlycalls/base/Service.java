package com.evdelix.orderlycalls.base;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Service is a class that represents a physical service in the telephony 
 * world, such as a VOIP provider, or the local asterisk manager
 * connect to distribute information about events.
 */
public abstract class Service {
	/**
	 * log provides access to our ServiceLogger for logging any messages
	 * that we get.
	 */
	public ServiceLogger log;

	/**
	 * Global list of all the instances that have been created of subclasses
	 * of Service.
	 */
	static HashMap instances = new LinkedHashMap();

	/**
	 * Protected settings object.  Used to pass around configuration
	 * information that this service object will need to run properly.
	 */
	protected Settings settings;
	
	
	static Logger staticLog = Logger.getLogger("com.evdelix.orderlycalls.base.Service");
	
	/**
	 * A single instance of ExecutorService allowing all Service classes
	 * to assign asynchronous tasks to the same pool of threads.
	 */
	static ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * Creates a Service without settings.
	 */
	public Service() {

	}

	/**
	 * The constructor for all subtypes of Service.  Accepts a Settings
	 * object and sets up the ServiceLogger.
	 * 
	 * @param settings The settings for this Service.
	 */
	public Service(Settings settings) {
		this.settings = settings;
		// The logger prefix is getLogName(), e.g. "ManagerClient:main". The no-arg constructor
		// leaves both settings and log null.
		log = (ServiceLogger)ServiceLogger.getLogger(getClass().getName());
		log.setPrefix(getLogName());
	}
	
	/**
	 * Takes a ServiceClass and a Settings object and is getInstance() call on
	 * steroids.
	 * @param serviceClass The class (which needs to be a subclass of Service)
	 * of the object we are going to create.
	 * @param settings The settings for this object type.
	 * @param reuse Should we reuse a service with the same settings.name
	 * @return The existing or newly created and initialised Service.
	 */
	public static Service getInstance (Class serviceClass, Settings settings, boolean reuse) {
		// The registry key is the settings name alone, so with reuse an instance of a different
		// class under the same name is returned.
		Service instance = (Service)instances.get(settings.getName());
		if (reuse && instance != null) {
			return instance;
		}
		try {
			// The lookup uses the exact runtime class of settings. A public constructor declared
			// with a superclass parameter does not match.
			Class[] classes = {settings.getClass()};
			Constructor constructor = serviceClass.getConstructor(classes);
			Object[] settingsArr = {settings};
			instance = (Service)constructor.newInstance(settingsArr);
			// Registered before init(), so init can find itself by name. If init throws, the entry
			// remains and the instance is still returned.
			instances.put(settings.getName(), instance);
			instance.init();
		} catch (Exception e) {
			staticLog.log(Level.WARNING, "Could not instantiate class "+serviceClass.getName(),e);
		}
		// When construction fails, this is the earlier registry entry for the name, or null.
		return instance;
		
	}
	
	/**
	 * Get the instance of the Service that is using the given Settings,
	 * reusing an existing one if present.
	 * @param settings The settings for this object that will be used to get the
	 * instance from the map of existing Service objects.
	 * @return The Service for the given Settings.
	 */
	public static Service getInstance(Settings settings) {
		return getInstance(settings, true);
	}
	
	/**
	 * Get or create a Service object of the given Settings type.
	 * @param settings The Settings for this Service object.
	 * @param reuse Whether or not we are allowed to reuse an object opposed
	 * to recreating it.
	 * @return An instance of a Service that corresponds to the given Settings
	 * object.
	 */
	public static Service getInstance(Settings settings, boolean reuse) {
		return getInstance(Service.class, settings, reuse);
	}
	
	public static Service getInstanceByName(String name) {
		return (Service)instances.get(name);	
	}
	/**
	 * init() is run after the object has been created.  It allows for any more
	 * sophisticated activities to be done involving two way communication
	 * between the parent object and this object.
	 */
	public abstract void init();

	/**
	 * shutdown() is run when the host system is shutting down this service.
	 * This allows for any necessary cleanup actions to be performed.
	 */
	public abstract void shutdown();

	/**
	 * Return the settings for this Service.
	 * @return The Settings of this Service.
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * Tells whether or not this Service is currently running.
	 * @return Whether or not this Service is currently running.
	 */
	public abstract boolean isRunning();

	/**
	 * Convenience method to pull the configured name from the Settings
	 * associated with this Service.
	 * @return The friendly name associated with this Service.
	 */
	public String getName() {
		return settings.getName();
	}
	
	public String getLogName() {
		// Needs non-null settings; the class ManagerClient with name "main" gives
		// "ManagerClient:main".
		return this.getClass().getSimpleName()+":"+this.getName();
	}
	public static void shutdownAll() {
		Iterator it = instances.values().iterator();
		while (it.hasNext()) {
			((Service)it.next()).shutdown();
		}
	}

	/**
	 * @return the executorService
	 */
	public static ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * @param executorService the executorService to set
	 */
	public static void setExecutorService(ExecutorService executorService) {
		// Only later callers get the new pool; tasks already submitted keep running on the old
		// one.
		Service.executorService = executorService;
	}
}
