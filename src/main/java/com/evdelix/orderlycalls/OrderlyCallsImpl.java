/*
 * Holds services and their settings, built from an XML configuration. Loading parses the stream
 * into a DOM, maps each DefineService tag to a Definition, then builds a Settings object for each
 * child element of Services whose tag name has a definition. The settings-to-definition map then
 * goes to init(HashMap), which creates and registers each service by reflection. Both registries
 * keep insertion order, so shutdown can stop services in reverse registration order, and lookups
 * go by settings name or by class.
 */
package com.evdelix.orderlycalls;

import com.evdelix.orderlycalls.base.Definition;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * An instance of OrderlyCalls is a container for Services.  
 * OrderlyCalls reads a configuration file, defines the services described in the file, and initializes the services.
 *
 */
public class OrderlyCallsImpl {
	
	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCalls");

	/**
	 * Settings by name, in registration order.
	 */
	LinkedHashMap settingsMap = new LinkedHashMap();

	/**
	 * Services by settings name; this order drives shutdown.
	 */
	LinkedHashMap servicesMap = new LinkedHashMap();

	/**
	 * Definitions keyed by the tag attribute of DefineService; a later duplicate tag replaces the
	 * earlier one.
	 */
	HashMap definitionsByTagName = new HashMap();

	/**
	 * Accepted settings mapped to their definition; being a HashMap, the order in which services
	 * are created need not follow the file order.
	 */
	HashMap definitionsBySettings = new HashMap();

	public OrderlyCallsImpl() {
		super();
	}

	public void init(String path){
		init(new File(path));
	}
	
	/**
	 * A missing file is logged and ignored, any exception from opening or loading is logged, and
	 * the stream is closed on every path.
	 */
	public void init(File f){
		log.info("Initialising from file " + f.getAbsolutePath());
		if (!f.exists()){
			log.severe("Unable to find configuration file.");
			return;
		}
		InputStream is = null;
		try{
			is =  new FileInputStream(f);
			init(is);
			
		} catch (Exception e){
			log.log(Level.SEVERE, "Unable to open configuration file.", e);
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void init(InputStream is){
		log.fine("Initialising from " + is);

		Document doc;
		Element root;

		StreamSource ss = new StreamSource(is);
		DOMResult result = new DOMResult();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// Do not resolve external DTDs or stylesheets while reading the configuration
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer t = factory.newTransformer();
			// With no stylesheet, newTransformer gives an identity transform, so this copies the
			// parsed input into the DOMResult as a Document.
			t.transform(ss, result);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Unable to parse configuration file:", e);
			return;
		}
		doc = (Document) result.getNode();
		root = doc.getDocumentElement();

		// The root element must be OrderlyCalls, otherwise nothing is loaded.
		if (!root.getTagName().equals("OrderlyCalls")){
			log.severe("Not an OrderlyCalls XML configuration file.");
			return;
		}
		String levelStr = root.getAttribute("logLevel");

		// A logLevel attribute changes the root logger level before the rest of the file is read,
		// so the fine messages below already follow it.
		if (levelStr != null && levelStr.length() > 0){
			setLogLevel(levelStr);
		}

		// getElementsByTagName searches all descendants, so a Definitions element nested anywhere
		// counts toward the one-only rule.
		NodeList definitionsList = root.getElementsByTagName("Definitions");
		if(definitionsList.getLength() != 1){
			log.severe("Config file must have one and only one Definitions tag.");
			return;
		}
		Element definitionsTag = (Element)definitionsList.item(0) ;
		NodeList definitions = definitionsTag.getElementsByTagName("DefineService");

		int length = definitions.getLength();
		log.fine("Getting Definiton XML: " + length  + " Definitions Found");

		for (int i = 0; i < length; i++) {

			Element definitionNode = (Element) definitions.item( i );

			String tag = definitionNode.getAttribute("tag");
			log.fine("Defining service tag: " + tag);
			Definition definition = new Definition(
					tag, definitionNode.getAttribute("class"),definitionNode.getAttribute("settings"));

			definitionsByTagName.put(tag, definition);
		}

		log.fine("Getting Services Tag");

		NodeList servicesList = root.getElementsByTagName("Services");
		if(servicesList.getLength() != 1){
			log.severe("Config file must have one and only one Services tag.");
			return;
		}
		Element services = (Element)servicesList.item(0) ;
		// Only direct children of Services are taken here; text and comment nodes are skipped by
		// the instanceof test below.
		servicesList = services.getChildNodes();

		length = servicesList.getLength();

		for (int i = 0; i < length; i++) {

			Node item = servicesList.item(i);

			if (item instanceof Element){
				Element tag = (Element) item;

				// The element's own tag name selects the definition, e.g. a child <Mailer> uses
				// the DefineService whose tag is Mailer.
				Definition definition = (Definition) definitionsByTagName.get(tag.getTagName());
				if (definition == null){
					log.severe("No definition for service " + tag.getTagName());
					continue;
				} else {
					log.fine( "Defining service of type " + definition);
				}

				Settings settings = null;

				try{
					// The settings class needs an accessible no-argument constructor.
					settings = (Settings)Class.forName(definition.getSettingsName()).newInstance();
				} catch (Exception e){
					log.log(Level.SEVERE, "Could not instantiate settings class " + definition.getSettingsName(), e);
					continue;
				}

				// Settings that reject their XML element are left out.
				if (settings.setXMLSettings(tag)){
					settingsMap.put(settings.getName(), settings);
					definitionsBySettings.put(settings,definition);
				}
			}
		}

		init(definitionsBySettings);
		log.info("Done Init");
	}

	public void setLogLevel(Level level){
		Logger rootLogger = Logger.getLogger("");
		rootLogger.setLevel(level);
		Handler[] handlers = rootLogger.getHandlers();
		for (int i=0; i< handlers.length; i++){
			handlers[i].setLevel(level);
		}
	}

	public void setLogLevel(String levelStr){
		setLogLevel(Level.parse(levelStr));
	}
	
	/**
	 * Creates each service through the static getInstance(settings, boolean)
	 * method of its defined class and registers it.
	 * @param definitionsBySettings
	 */
	public void init(HashMap definitionsBySettings){
		// Both registries are replaced, so anything registered before, including the settings put
		// there by the XML pass, is dropped; only services created below are registered again,
		// with settings taken from each service.
		settingsMap = new LinkedHashMap();
		servicesMap = new LinkedHashMap();

		Service service;

		Iterator i = definitionsBySettings.keySet().iterator();
		while (i.hasNext()){
			Settings settings = (Settings) i.next();
			Definition definition = (Definition) definitionsBySettings.get(settings);
			log.fine("Creating service " + settings);
			log.fine("Defined by " + definition);
			if (settings == null) continue;
			if (definition == null) continue;
			try{
				Class serviceClass = Class.forName(definition.getClassName());
				log.finer("Service Class: " + serviceClass);
				log.finer("Settings Class: " + settings.getClass());
				// The service class must have a public static getInstance whose first parameter
				// type is exactly the runtime settings class, followed by a boolean; getMethod
				// does not match a superclass parameter. The boolean passed is false.
				Method method = serviceClass.getMethod("getInstance", new Class[]{settings.getClass(), boolean.class});
				service = (Service) method.invoke(null, new Object[]{settings, Boolean.FALSE});
				addService(service);
			} catch (Exception e){
				log.log(Level.SEVERE, "Error while initialising Service:" + settings.getName(), e);
			}
		}
	}

	/**
	 * Keyed by settings name: a second service with the same name replaces the first in both maps
	 * but keeps the first one's position in the LinkedHashMap.
	 */
	public void addService(Service service){
		Settings settings = service.getSettings();
		servicesMap.put(settings.getName(), service);
		settingsMap.put(settings.getName(), settings);
	}

	public void removeService(Service service){
		Settings settings = service.getSettings();
		servicesMap.remove(settings.getName());
		settingsMap.remove(settings.getName());
	}

	
	/**
	 * Builds a reversed copy by adding each element to the front, e.g. [a, b, c] becomes [c, b,
	 * a].
	 */
	LinkedList reverse(Collection input){
		Iterator i = input.iterator();
		LinkedList reversed = new LinkedList();
		while (i.hasNext()){
			reversed.addFirst(i.next());
		}
		return reversed;
	}
	
	/**
	 * Stops services in reverse registration order; the maps are not cleared.
	 */
	public void shutdown(){
		Iterator it = reverse(servicesMap.values()).iterator();
		while (it.hasNext()){
			Service service = (Service) it.next();
			service.shutdown();
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getServicesMap(){
		return servicesMap;
	}

	public HashMap getSettingsMap(){
		return settingsMap;
	}

	public Service getService(String name){
		return (Service)servicesMap.get(name);
	}

	/**
	 * Returns null when nothing matches, the service itself for one match, and an ArrayList for
	 * two or more, so callers must check the type of the result.
	 */
	public Object getService(Class serviceClass){
		Object ret = null;
		Object cand;
		ArrayList services = new ArrayList();
		Iterator it = servicesMap.values().iterator();
		while (it.hasNext()){
			cand = it.next();
			if (serviceClass.isInstance(cand)){
				ret = cand;
				services.add(ret);
			} 
		}
		if (services.size() > 1) return services;
		return ret;
	}

	public Settings getSettings(String name){
		return (Settings)settingsMap.get(name);
	}
	
}
