/*
 * Handles one AGI call end to end, then schedules a delayed callback to the same caller. The
 * caller is counted, hears prompts, keys up to four digits and hears them read back before the
 * line is hung up. A pooled ExampleManagerEventListener is then filled with the call's short
 * channel name, context, extension and a later priority, and handed to the shared executor so the
 * callback happens on another thread. The call field holds the connection only while processCall
 * runs.
 */
package com.evdelix.orderlycalls.examples;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.asterisk.agi.AGIConnection;
import com.evdelix.orderlycalls.asterisk.agi.AGIReusableProcessor;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Service;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * A simple AGI application, implemented using the reusable
 * processor interface.
 */
public class ExampleProcessor implements AGIReusableProcessor {

	AGIConnection call;
	static Logger log = Logger.getLogger(
		"com.software.orderlycalls.examples.ExampleProcessor");

	/**
	 * Shared by every instance and changed only through the synchronized static methods, so calls
	 * handled on different threads do not lose increments.
	 */
	static int callerCount = 0;
	public static synchronized void nextCaller() {callerCount++;}
	public static synchronized int getCallerCount() {return callerCount;}

	public void processCall(AGIConnection newCall)
		throws IOException
	{
		try {
			nextCaller();
			call = newCall;

			log.info("Caller ID is: " + call.getAGIProperty("agi_callerid"));
			log.info("Saying Please enter your...");
			int result = call.streamFile("please-enter-your", "#");
			log.info("Result is " + result);
			log.info("Saying Office Code and waiting for data...");
			String line = call.getData("office-code", 30000, 4);
			log.info("Response is " + line);
			// A bare # ends the call here, before any callback is scheduled.
			if(line.equals("#")) {
				call.hangUp();
				return;
			}
			log.info("Timed out: " + call.isTimedOut());
			log.info("Saying You entered...");
			result = call.streamFile("you-entered", "#");
			log.info("Result is " + result);
			log.info("Repeating response (" + line + ")");
			result = call.sayDigits(line, "#");
			log.info("Result is " + result);
			log.info("Saying goodbye...");
			result = call.streamFile("thank-you-for-calling", "#");
			log.info("Result is " + result);
			log.info("Hanging up");
			call.hangUp();

			/* Retrieving the source ManagerClient for the call
			 * and making an example callback */
			// The peer address of the AGI socket selects the ManagerClient for that server. If
			// none is registered, the "default" service is used.
			InetAddress address = call.getSocket().getInetAddress();
			log.info("Address is " + address);
			ManagerClient client = ManagerClient.getByInetAddress(address);
			if(client==null) client = (ManagerClient)OrderlyCalls.getService(
				"default");
			log.info("Client is " + client.getSettings());
			ExampleManagerEventListener el =
				(ExampleManagerEventListener)ObjectPool.getInstance(
				ExampleManagerEventListener.class);
			log.info("Event Listener is " + el);
			log.info("Current call data: " +
				call.getAGIProperty("agi_context") + "," +
				call.getAGIProperty("agi_extension") + "," +
				call.getAGIProperty("agi_priority"));
			// A non-numeric priority throws NumberFormatException, which the IOException handler
			// does not catch; it leaves the method after the finally block runs.
			int currentPri =
				Integer.parseInt(call.getAGIProperty("agi_priority"));

			/* the listener waits ten seconds in a thread, then calls back */
			el.init(client,
				ManagerClient.getShortChannelName(
				call.getAGIProperty("agi_channel")),
				call.getAGIProperty("agi_context"),
				call.getAGIProperty("agi_extension"),
				""+(currentPri+2));
			// The executor runs the listener's ten-second sleep and originate elsewhere, so
			// processCall returns without waiting for them.
			Service.getExecutorService().execute(el);
		} catch(IOException e) {
			// An IOException is taken as the caller hanging up; one raised mid-prompt also skips
			// the callback setup below.
			log.info("Connection lost (hung up)");
		} finally {
			// Cleared on every exit path so a reused processor keeps no connection from a finished
			// call.
			call = null;
		}
		log.info("DONE");
	}

}
