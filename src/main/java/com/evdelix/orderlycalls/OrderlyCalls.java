/*
 * Static front over one shared OrderlyCallsImpl container: each call forwards to the instance that
 * getInstance creates on first use, or to whatever setInstance last stored. The standalone entry
 * point prints the banner and then loads the XML configuration named by the first argument, or
 * ./OrderlyCalls.xml when there is none. The reuse flag is only stored and returned here.
 */
package com.evdelix.orderlycalls;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Main OrderlyCalls class, provides the main entry points for invoking
 * orderlycalls, as well as startup for the standalone version.
 */
public class OrderlyCalls {

	/**
	 * Same logger name as OrderlyCallsImpl uses, so both classes write through one logger.
	 */
	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCalls");


	/**
	 * Banner lines that main prints to standard error.
	 */
	final static String[] logo = {
		"________          .___       ._         _________     ._  ._",           
		"\\_____  \\_________|  /_______| |____.__.\\_   ___ \\___ | | | |  ______"
		," /   |   \\   _ \\ __ | __ \\  _ \\|\\   |  |/    \\  \\__  \\| | | | /  ___/"
		,"/    |    \\  |\\//_/ | ___/  |\\/|_|___  |\\     \\__/ __ \\ |_| |_\\___ \\"
		,"\\_________/__|\\_____|____\\__|_____\\____| \\_______\\____/____\\___\\___/"
		,"                            __              __    _"
		,"__________________  |_     /  \\ _ _| _ _|  (_  _ (_|_    _  _ _"
		,"__________________  |_)\\/  \\__/| (_|(-| |\\/__)(_)| |_\\\\/(_|| (- "																		   
		,"                       /                 / "

	};

	static public String[] getLogo(){
		return logo;
	}
	
	/**
	 * Shared container; it stays null until getInstance or an init overload creates it, and
	 * setInstance may replace it or set it back to null.
	 */
	static OrderlyCallsImpl instance = null;
	
	static boolean reuse = false;

	public static boolean isReuse() {
		return reuse;
	}


	public static void setReuse(boolean reuse) {
		OrderlyCalls.reuse = reuse;
	}


	/**
	 * Creates the container on the first call; later calls return the same object until
	 * setInstance swaps it.
	 */
	static public OrderlyCallsImpl getInstance(){
		if (instance == null){
			instance = new OrderlyCallsImpl();
		}
		return instance;
	}
	
	static public void init(String path){
		if (instance == null){
			instance = new OrderlyCallsImpl();
		}
		getInstance().init(path);
	}

	static public void init(File f){
		getInstance().init(f);
	}
	
	static public void init(InputStream is){
		getInstance().init(is);
	}

	static public void setLogLevel(Level level){
		getInstance().setLogLevel(level);
	}

	/**
	 * Level.parse takes a level name such as INFO or FINE, or an integer value, and throws
	 * IllegalArgumentException for an unknown string.
	 */
	static public void setLogLevel(String levelStr){
		setLogLevel(Level.parse(levelStr));
	}	
	
	/**
	 * Creates and registers the services described by the given
	 * settings-to-definition map.
	 * @param definitionsBySettings
	 */
	static public void init(HashMap definitionsBySettings){
		if (instance == null){
			instance = new OrderlyCallsImpl();
		}
		getInstance().init(definitionsBySettings);
	}

	static public void shutdown(){
		getInstance().shutdown();
	}

	public static void main(String[] args) {
		for (int i=0; i<logo.length; i++){
			System.err.println(logo[i]);
		}
		log.info("OrderlyCalls 1.0.1");
		String defaultPath = "./OrderlyCalls.xml";
		String path = defaultPath;
		// A blank or whitespace-only first argument falls back to the default, e.g. args {"  "}
		// still reads ./OrderlyCalls.xml.
		if (args.length>0){
			if (!args[0].trim().equals("")){
				path = args[0];
			}
		}
		OrderlyCalls.init(path);
	}

	static public HashMap getServicesMap(){
		return getInstance().getServicesMap();
	}

	static public HashMap getSettingsMap(){
		return getInstance().getSettingsMap();
	}

	static public Service getService(String name){
		return getInstance().getService(name);
	}

	/**
	 * Result may be one service, a list of services, or null; see
	 * OrderlyCallsImpl.getService(Class).
	 */
	static public Object getService(Class serviceClass){
		return getInstance().getService(serviceClass);
	}

	static public Settings getSettings(String name){
		return getInstance().getSettings(name);
	}

	public static void setInstance(OrderlyCallsImpl newInstance) {
		instance = newInstance;
	}


	/**
	 * Instance method, but it acts on the shared static container rather than on this object.
	 */
	public void addService(Service service){
		getInstance().addService(service);
	}

	public void removeService(Service service){
		getInstance().removeService(service);
	}

}
