package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.asterisk.manager.action.ManagerAction;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventDispatcher;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.base.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * A client for the Asterisk Manager Interface.  It logs in to the Asterisk
 * named by its ManagerSettings, hands the events it reads to its
 * ManagerEventListeners and sends ManagerActions, waiting for their responses.
 */
public class ManagerClient extends Service implements Runnable {
	/**
	 * The logged in clients, keyed by the InetAddress of their Asterisk.
	 */
	static HashMap clientsByAddress = new HashMap();

	static long lastActionId = 0;

	Socket socket;
	BufferedReader reader;
	Writer writer;
	boolean running = false;

	/**
	 * The listeners; ManagerEventDispatcher locks this list while it hands an event out.
	 */
	LinkedList eventListeners = new LinkedList();

	/**
	 * The actions sent and waiting for a response, keyed by ActionID.
	 */
	HashMap pendingActions = new HashMap();

	public ManagerClient(ManagerSettings settings) {
		super(settings);
	}

	public static Service getInstance(ManagerSettings settings, boolean reuse) {
		return getInstance(ManagerClient.class, settings, reuse);
	}

	/**
	 * Adds the configured listeners, connects, starts reading and logs in.
	 */
	public void init() {
		ManagerSettings ms = (ManagerSettings)settings;
		ArrayList listenerSettings = ms.getManagerEventListenerSettings();
		if (listenerSettings != null) {
			Iterator it = listenerSettings.iterator();
			while (it.hasNext()) {
				Class listenerClass = ((ManagerSettings.ManagerEventListenerSettings)it.next()).getListenerClass();
				if (listenerClass == null) continue;
				try {
					addManagerEventListener((ManagerEventListener)listenerClass.newInstance());
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not create listener " + listenerClass.getName(), e);
				}
			}
		}
		try {
			socket = new Socket(ms.getHost(), ms.getPort());
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			log.info("Connected to " + reader.readLine());
			getExecutorService().execute(this);
		} catch (IOException e) {
			log.log(Level.SEVERE, "Unable to connect to " + ms.getHost() + ":" + ms.getPort(), e);
			return;
		}
		ManagerAction login = new ManagerAction("Login");
		login.addPair("Username", ms.getUsername());
		login.addPair("Secret", ms.getPassword());
		ManagerResponse response = sendAction(login);
		if (response == null || !"Success".equals(response.getValue("Response"))) {
			log.severe("Login failed: " + (response == null ? "no response" : response.getValue("Message")));
			close();
			return;
		}
		running = true;
		synchronized (clientsByAddress) {
			clientsByAddress.put(socket.getInetAddress(), this);
		}
		log.info("Logged in as " + ms.getUsername());
	}

	/**
	 * Reads messages up to the blank line that ends each, until the connection closes.
	 */
	public void run() {
		Message message = new Message();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					message.addPair(new Pair(line));
				} else if (!message.isEmpty()) {
					handleMessage(message);
					message = new Message();
				}
			}
		} catch (IOException e) {
			if (running) log.log(Level.WARNING, "Error while reading", e);
		}
		running = false;
		log.info("Connection closed");
	}

	/**
	 * Dispatches an event, or hands a response to the action that waits for it.
	 */
	void handleMessage(Message message) {
		if (message.getValue("Event") != null) {
			ManagerEventDispatcher.getDispatcher(this).dispatch(new ManagerEvent(message));
		} else if (message.getValue("Response") != null) {
			ManagerAction action;
			synchronized (pendingActions) {
				action = (ManagerAction)pendingActions.remove(message.getValue("ActionID"));
			}
			if (action == null) return;
			synchronized (action) {
				action.setResponse(new ManagerResponse(message));
				action.notifyAll();
			}
		}
	}

	static synchronized String nextActionId() {
		return "OrderlyCalls-" + (++lastActionId);
	}

	/**
	 * Send an action, giving it a unique ActionID when it has none, and wait
	 * up to the settings' actionTimeout for its response.
	 * @param action The action to send.
	 * @return The response, or null when none came in time.
	 */
	public ManagerResponse sendAction(ManagerAction action) {
		String id = action.getValue("ActionID");
		if (id == null) {
			id = nextActionId();
			action.addPair("ActionID", id);
		}
		long timeout = ((ManagerSettings)settings).getActionTimeout();
		synchronized (action) {
			synchronized (pendingActions) {
				pendingActions.put(id, action);
			}
			try {
				synchronized (writer) {
					writer.write(action.toString());
					writer.flush();
				}
				long end = System.currentTimeMillis() + timeout;
				long left = timeout;
				while (action.getResponse() == null && left > 0) {
					action.wait(left);
					left = end - System.currentTimeMillis();
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while sending " + action.getValue("Action"), e);
			}
		}
		synchronized (pendingActions) {
			pendingActions.remove(id);
		}
		if (action.getResponse() == null) {
			log.warning("No response to " + action.getValue("Action") + " (" + id + ") within " + timeout + " ms");
		}
		return action.getResponse();
	}

	/**
	 * Originate a call; the arguments that are null are left out of the action.
	 * @return The response, or null when none came in time.
	 */
	public ManagerResponse originate(String channel, String exten, String context, String priority,
			String application, String data, long timeout, String callerId, String variable,
			String actionId, boolean async) {
		String[] keys = {"Channel", "Exten", "Context", "Priority", "Application", "Data",
				"Timeout", "CallerID", "Variable", "ActionID", "Async"};
		String[] values = {channel, exten, context, priority, application, data,
				"" + timeout, callerId, variable, actionId, "" + async};
		ManagerAction action = new ManagerAction("Originate");
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) action.addPair(keys[i], values[i]);
		}
		return sendAction(action);
	}

	public void addManagerEventListener(ManagerEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}

	public void removeManagerEventListener(ManagerEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	public LinkedList getEventListeners() {
		return eventListeners;
	}

	/**
	 * @param address The address of an Asterisk.
	 * @return The client logged in to that Asterisk, or null.
	 */
	public static ManagerClient getByInetAddress(InetAddress address) {
		synchronized (clientsByAddress) {
			return (ManagerClient)clientsByAddress.get(address);
		}
	}

	/**
	 * Strip the unique suffix that Asterisk appends after the last '-', e.g.
	 * "SIP/1000-0000000a" gives "SIP/1000".
	 */
	public static String getShortChannelName(String channel) {
		int dash = channel.lastIndexOf('-');
		if (dash < 0) return channel;
		return channel.substring(0, dash);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Logs off and closes the connection.
	 */
	public void shutdown() {
		synchronized (clientsByAddress) {
			clientsByAddress.values().remove(this);
		}
		if (socket == null || socket.isClosed()) return;
		sendAction(new ManagerAction("Logoff"));
		close();
	}

	void close() {
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
			log.log(Level.WARNING, "Error while closing", e);
		}
	}
}
