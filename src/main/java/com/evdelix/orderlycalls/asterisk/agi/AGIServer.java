package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A FastAGI server.  It listens on each Bind of its AGISettings and hands
 * each call, as an AGIConnection, to a pooled processor of the settings'
 * processorClass.
 */
public class AGIServer extends Service {
	ArrayList serverSockets = new ArrayList();
	boolean running = false;

	public AGIServer(AGISettings settings) {
		super(settings);
	}

	public static Service getInstance(AGISettings settings, boolean reuse) {
		return getInstance(AGIServer.class, settings, reuse);
	}

	/**
	 * Opens a ServerSocket for each binding and accepts on the executor.
	 */
	public void init() {
		Iterator it = ((AGISettings)settings).getBindings().iterator();
		while (it.hasNext()) {
			final AGISettings.BindSettings bind = (AGISettings.BindSettings)it.next();
			try {
				final ServerSocket serverSocket = new ServerSocket();
				serverSocket.bind(bind.getAddress());
				serverSockets.add(serverSocket);
				getExecutorService().execute(new Runnable() {
					public void run() {
						accept(serverSocket, bind);
					}
				});
				log.info("Listening on " + bind);
			} catch (IOException e) {
				log.log(Level.SEVERE, "Unable to bind " + bind, e);
			}
		}
		running = !serverSockets.isEmpty();
	}

	/**
	 * Accepts until the socket closes, turning away hosts outside the binding's Accept list.
	 */
	void accept(ServerSocket serverSocket, AGISettings.BindSettings bind) {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				ArrayList acceptable = bind.getAcceptableHosts();
				if (acceptable != null && !acceptable.contains(socket.getInetAddress())) {
					log.warning("Refused call from " + socket.getInetAddress());
					socket.close();
					continue;
				}
				getExecutorService().execute(new Runnable() {
					public void run() {
						process(socket);
					}
				});
			} catch (IOException e) {
				if (!serverSocket.isClosed()) log.log(Level.WARNING, "Error while accepting on " + bind, e);
			}
		}
	}

	/**
	 * Runs one call through a pooled processor, then closes its socket.
	 */
	void process(Socket socket) {
		AGIReusableProcessor processor = null;
		try {
			AGIConnection call = new AGIConnection(socket);
			log.fine("Call from " + socket.getInetAddress() + " for " + call.getAGIProperty("agi_request"));
			processor = (AGIReusableProcessor)ObjectPool.getInstance(((AGISettings)settings).getProcessorClass());
			processor.processCall(call);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while processing call", e);
		} finally {
			if (processor != null) ObjectPool.free(processor);
			try {
				socket.close();
			} catch (IOException e) {
				log.log(Level.WARNING, "Error while closing call", e);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Closes the server sockets.
	 */
	public void shutdown() {
		running = false;
		Iterator it = serverSockets.iterator();
		while (it.hasNext()) {
			try {
				((ServerSocket)it.next()).close();
			} catch (IOException e) {
				log.log(Level.WARNING, "Error while closing", e);
			}
		}
		serverSockets.clear();
	}
}
