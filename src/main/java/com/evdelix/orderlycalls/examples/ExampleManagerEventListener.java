package com.evdelix.orderlycalls.examples;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.ObjectPool;

import java.util.logging.Logger;

/**
 * Instances are taken from and returned to the ObjectPool.
 * 
 * Example Usage: this worker originates a callback ten seconds after the
 * initial conversation and watches the manager events for that callback.
 * 
 */
public class ExampleManagerEventListener implements 
ManagerEventListener, Runnable {
	 
	static Logger log = Logger.getLogger(
	"com.evdelix.orderlycalls.asterisk.manager.event." +
	"ManagerEventListener#handleManagerEvent(" +
	"com.evdelix.orderlycalls.asterisk.manager.event." +
	"ExampleManagerEventListener");
	
	/* Variables for originating callback */
	ManagerClient client;
	String channel;
	String context;
	String extension;
	String priority;

	/**
	 * Checks whether this event corresponds to our callback.
	 * If it does, update the channel name or call clean() accordingly.
	 */
	public void handleManagerEvent(ManagerEvent e) {
		// Read outside the lock; only the local copy is used afterwards.
		String eventChannel = e.getValue("Channel");
		synchronized(this) {
			// A null channel means init() has not run or clean() has already run, so the event is
			// only logged with its source client and never matched.
			if(channel==null){
				log.info("Example Listener Recieved:\n" + e);
				ManagerClient sourceClient = e.getClient();
				log.info("Source: "+sourceClient.getLogName());
				return;}
			if(eventChannel==null) return;
			// This is a prefix match: the event's channel must start with the stored name. A
			// stored "X/1" matches "X/1-a" but not "Y/X/1".
			if(eventChannel.indexOf(channel)!=0) return;
			log.info("Caught event for channel " + channel + ":\n" + e);
			// Newchannel replaces the stored prefix with the full channel name, so later events
			// must match that exact channel.
			if(e.getType().equals("Newchannel")) {
				channel = e.getValue("Channel");}
			else if(e.getType().equals("Hangup")) {
				log.info("Callback completed");
				// The lock is still held here. clean() hands this instance back to the pool, so
				// nothing after this call may touch the fields.
				clean();
			}
		}
	}
	
	/**
	 * Remove us as a listener for the client, clear our references
	 * and return us to the pool.
	 */
	public void clean() {
		// Deregistering needs client, so it comes before client is nulled. Freeing comes last so
		// the pool only ever gets a cleared instance.
		client.removeManagerEventListener(this);
		client = null;
		channel = null;
		context = null;
		extension = null;
		priority = null;
		ObjectPool.free(this);
	}

	/**
	 * Sleep for ten seconds, then listen for events and make the callback.
	 */
	public void run() {
		log.info("Sleeping for 10 seconds.");
		// If the sleep is interrupted, the stack trace is printed and the callback goes ahead
		// early.
		try {Thread.sleep(10000);}
		catch(Exception e) {e.printStackTrace();}
		log.info("Woken.");
		// Registering before originate means events raised by the originate itself are not missed.
		// run() requires init() first, because client is dereferenced here.
		client.addManagerEventListener(this); // listen for Hangup
		// The argument order here is channel, extension, context, which is not the order init()
		// takes them in.
		client.originate(
			channel, 
			extension, 
			context, 
			priority, 
			null, 
			null, 
			10000, 
			"Hello", 
			null,
			null, // actionId
			false);

	}
	
	/**
	 * Stores the details of the callback to originate.
	 */
	public void init(
		ManagerClient client,
		String channel,
		String context,
		String extension,
		String priority)
	{
		this.client = client;
		this.channel = channel;
		this.context = context;
		this.extension = extension;
		this.priority = priority;
	}
}
