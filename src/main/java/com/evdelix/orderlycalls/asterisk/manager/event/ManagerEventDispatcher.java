package com.evdelix.orderlycalls.asterisk.manager.event;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.ObjectPool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class takes Manager events and dispatches them to the appropriate
 * event listeners.
 */
public class ManagerEventDispatcher implements Runnable {
	/**
	 * The ExecutorService we use for our calling threads.
	 */
	static ExecutorService es = Executors.newCachedThreadPool();
	/**
	 * The ManagerClient that owns this dispatcher.
	 */
	ManagerClient client;

	/**
	 * The Logger for this class.
	 */
	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.manager.ManagerEventDispatcher");
	
	/**
	 * Get a ManagerEventDispatcher for the given ManagerClient, reusing one
	 * from the ObjectPool if available.
	 * @param client the ManagerClient to associate with.
	 * @return A ManagerEventDispatcher
	 */
	public static ManagerEventDispatcher getDispatcher(ManagerClient client) {
		// Reuses a dispatcher that was freed earlier. The pool is keyed by class name, so any
		// client can get it.
		ManagerEventDispatcher ed = (ManagerEventDispatcher)ObjectPool.find(ManagerEventDispatcher.class);
		if (ed == null) {
			ed = new ManagerEventDispatcher(client);
		} else {
			ed.setClient(client);
		}
		return ed;
	}
	
	/**
	 * Put a used ManagerEventDispatcher back into ObjectPool so that we prevent
	 * unnecessary object creation.
	 * @param med The used ManagerEventDispatcher
	 */
	public static void freeDispatcher(ManagerEventDispatcher med) {
		ObjectPool.free(med);
	}
	/**
	 * Create a new ManagerEventDispatcher associated with the given ManagerClient.
	 * @param client The ManagerClient for this dispatcher.
	 */
	public ManagerEventDispatcher(ManagerClient client) {
		this.client = client;
	}
	
	/**
	 * The event that this dispatcher is going to call the listeners on.
	 */
	ManagerEvent event;
	/**
	 * Call all the listeners for the given event in the background.
	 * @param event the event to dispatch to all the listeners.
	 */
	public void dispatch(ManagerEvent event) {
		// The event is held on the instance, so one dispatcher carries only one event at a time
		// until run() frees it.
		this.event = event;
		event.setClient(client);
		// A cached pool, so each dispatch and each listener call runs without waiting for a free
		// thread.
		es.execute(this);
	}

	/**
	 * The method that runs in the background to execute the calling of every
	 * listener.
	 */
	public void run() {
		try {
			// Locks the same listener collection, so code that changes the listeners under this
			// lock waits until every caller has been handed out. It does not wait for the
			// listeners to finish.
			synchronized (client.getEventListeners()) {
				Iterator i = client.getEventListeners().iterator();
				while (i.hasNext()) {
					ManagerEventListener mel = (ManagerEventListener)i.next();
					// Callers are pooled per dispatcher, and each keeps its own copy of the
					// listener and event.
					ListenerCaller lc = this.getCaller(this);
					lc.call(mel, event);
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error while dispatching event:", e);
		}
		// Reached on success and on a caught exception. Listener tasks may still be running, but
		// they hold their own fields, so reusing this dispatcher does not change them.
		freeDispatcher(this);
	}
	
	/**
	 * Keep a LinkedList of previously used ListenerCaller objects so we don't
	 * need to constantly instantiate them.
	 */
	LinkedList callerPool = new LinkedList();

	/**
	 * Get a ListenerCaller that we can use.  Check to see if we have one ready
	 * to use in the callerPool, if not create a new one.
	 * @param med the ManagerEventDispatcher that should be directly nested
	 * within.
	 * @return A ListenerCaller ready for use.
	 */
	private ListenerCaller getCaller(ManagerEventDispatcher med) {
		ListenerCaller lc = null;
		synchronized (callerPool) {
			if (callerPool.size() > 0) {
				lc = (ListenerCaller) callerPool.removeFirst();
			}
		}
		if (lc == null) {
			// The inner class needs an enclosing instance. med ties the caller to that
			// dispatcher's pool.
			lc = med.new ListenerCaller();
		}
		return lc;
	}

	/**
	 * Put a used ListenerCaller back into the callerPool for future use.
	 * @param lc The used ListenerCaller.
	 */
	private void freeCaller(ListenerCaller lc) {
		synchronized (callerPool) {
			callerPool.add(lc);
		}
	}
	
	/**
	 * An internal class that is used for running the ManagerEventListeners in
	 * their own threads.  Even though the dispatcher itself runs in the 
	 * background, this allows for each ManagerEventListener to be invoked in
	 * its own thread from the pool of threads.
	 */
	class ListenerCaller implements Runnable {
		/**
		 * The ManagerEventListener that we are working with.
		 */
		ManagerEventListener mel;
		/**
		 * The ManagerEvent that we are dealing with.
		 */
		ManagerEvent event;
		
		/**
		 * Start this ListenerCaller.
		 * @param mel The ManagerEventListener to work with.
		 * @param event The ManagerEvent that is getting dispatched.
		 */
		public void call(ManagerEventListener mel, ManagerEvent event) {
			// Both fields are set before execute, and Executor hand-off makes them visible to the
			// task.
			this.mel = mel;
			this.event = event;
			es.execute(this);
		}
		/**
		 * The method that runs in the background that eventually calls the
		 * ManagerEventListeners.
		 */
		public void run() {
			try {
				mel.handleManagerEvent(event);
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while handling event: ", e);
			}
			// Runs after the listener returns or throws an Exception, so the caller is reused only
			// once it is idle.
			freeCaller(this);
		}
	}

	/**
	 * The ManagerClient that owns this dispatcher.
	 * @return The ManagerClient for this dispatch.
	 */
	public ManagerClient getClient() {
		return client;
	}

	/**
	 * Set the ManagerClient for this ManagerEventDispatcher.
	 * @param client The ManagerClient for this dispatcher.
	 */
	public void setClient(ManagerClient client) {
		this.client = client;
	}
}
