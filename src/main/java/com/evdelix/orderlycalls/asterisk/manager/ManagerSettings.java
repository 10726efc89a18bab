/*
 * Holds the connection settings for one manager client and the listener classes to attach to it.
 * Host, port, username, password and actionTimeout start at fixed defaults, or come from the
 * four-argument constructor. setXMLSettings can also fill them from one XML element's attributes.
 * It then builds a ManagerEventListenerSettings for each ManagerEventListener element found under
 * that element. Each of those resolves a class from its "class" attribute, and any one failure
 * makes the whole parse return false.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.base.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagerSettings extends Settings {
	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.asterisk.manager.ManagerClientSettings");
	/**
	 * setXMLSettings keeps the port and actionTimeout defaults when those attributes are empty,
	 * but it always overwrites host, username and password with the attribute text.
	 */
	String host = "127.0.0.1";
	int port = 5038;
	String username = null;
	String password = null;
	long actionTimeout = 10000;
	
	/**
	 * Holds ManagerEventListenerSettings in document order. It stays null until setXMLSettings or
	 * the setter assigns it.
	 */
	ArrayList listenerSettings;

	/**
	 * An inner (non-static) class, so each instance is bound to a ManagerSettings;
	 * setXMLSettings creates it through the enclosing instance.
	 */
	public class ManagerEventListenerSettings extends Settings {

		public Class getListenerClass() {
			return listenerClass;
		}

		public void setListenerClass(Class listenerClass) {
			this.listenerClass = listenerClass;
		}
		
		Class listenerClass = null;
		/**
		 * The base parse runs first, so getName() in the warning reports this element's name
		 * attribute. If the class cannot be loaded, listenerClass keeps its previous value and the
		 * caller gets false.
		 */
		public boolean setXMLSettings(Element xmlSettings) {
			super.setXMLSettings(xmlSettings);
			try {
				listenerClass = Class.forName(xmlSettings.getAttribute("class"));
			} catch (Exception e) {
				log.warning("Error while getting class for ManagerEventListener ("+getName()+"): "+e.getMessage());
				return false;
			}
			return true;
		}
		public String toString() {
			return listenerClass.getName();
		}

	}

	public ManagerSettings() {
		
	}
	
	public ArrayList getManagerEventListenerSettings() {
		return listenerSettings;
	}

	public void setManagerEventListenerSettings(ArrayList listenerSettings) {
		this.listenerSettings = listenerSettings;
	}

	public ManagerSettings(String host, int port, String username,
			String password) {
		this.setHost(host);
		this.setPort(port);
		this.setUsername(username);
		this.setPassword(password);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getActionTimeout() {
		return actionTimeout;
	}

	public void setActionTimeout(long actionTimeout) {
		this.actionTimeout = actionTimeout;
	}

	public boolean setXMLSettings(Element xmlSettings) {
		// Sets name from the "name" attribute before any step here can throw, so the warning below
		// can report it.
		super.setXMLSettings(xmlSettings);
		boolean success = false;
		try {
			// A missing attribute comes back as an empty string; keep the default then.
			String portStr = xmlSettings.getAttribute("port");
			if (portStr != null && portStr.length() > 0) {
				// A malformed number throws NumberFormatException into the catch below, so success
				// stays false while fields set earlier keep their new values.
				setPort(Integer.parseInt(portStr));
			}
			String timeoutStr = xmlSettings.getAttribute("actionTimeout");
			if (timeoutStr != null && timeoutStr.length() > 0) {
				setActionTimeout(Long.parseLong(timeoutStr));
			}
			host = xmlSettings.getAttribute("host");
			if (host == null) {
				throw new Exception("No Host Found");
			}
			username = xmlSettings.getAttribute("username");
			if (username == null) {
				throw new Exception("No Username Found");
			}
			password = xmlSettings.getAttribute("password");
			if (password == null) {
				throw new Exception("No Password Found");
			}
			// getElementsByTagName matches descendants at any depth, not only direct children.
			NodeList managerListeners = xmlSettings.getElementsByTagName("ManagerEventListener");
			int length = managerListeners.getLength();
			listenerSettings = new ArrayList();
			for (int i=0;i<length;i++) {
				Element managerListenerNode = (Element)managerListeners.item(i);
				ManagerEventListenerSettings mels = new ManagerEventListenerSettings();
				if (!mels.setXMLSettings(managerListenerNode)) {
					// Returns without the outer warning. Fields parsed above stay set, and
					// listenerSettings keeps the listeners added before the failing one.
					return false;
				}
				listenerSettings.add(mels);
			}
			
			success = true;
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while parsing ManagerClient settings ("+getName()+"): ", e);
		}
		return success;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer("ManagerClient " + super.toString());
		sb.append(", host: "); sb.append(getHost());
		sb.append(", port: "); sb.append(getPort());
		sb.append(", useranme: "); sb.append(getUsername());
		sb.append(", password: "); sb.append(getPassword());
		sb.append(", actionTimeout: "); sb.append(getActionTimeout());
		// Prints the first listener after "Listeners: " and the rest comma-separated, e.g.
		// "Listeners: a.B, c.D". Settings made by the four-argument constructor have no list.
		if (listenerSettings == null) return sb.toString();
		Iterator it = listenerSettings.iterator();
		if (listenerSettings.size() > 0) {
		sb.append("Listeners: "+it.next());
		}
		while (it.hasNext()) {
			sb.append(", ");
			sb.append(it.next());
		}
		return sb.toString();
	}
}
