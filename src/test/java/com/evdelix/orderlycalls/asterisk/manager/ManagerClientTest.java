/*
 * Tests ManagerClient against a Peer acting as the Asterisk Manager Interface. The cases are the
 * login handshake, events handed to a listener named in the XML, Originate fields and matching the
 * response by ActionID, and null when no response comes within actionTimeout. They also cover a
 * refused connection or refused login, and shortening channel names. The client's init blocks in
 * sendAction until the Login response arrives, so login starts the client on another thread while
 * the test thread answers as the peer.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.Peer;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ManagerClientTest {

	/** The listener that the test's XML names. */
	public static class Recorder implements ManagerEventListener {
		/**
		 * Static, so the listener that init creates by reflection and the test share one queue;
		 * the queue is never cleared between tests.
		 */
		static LinkedBlockingQueue<ManagerEvent> events = new LinkedBlockingQueue<>();
		public void handleManagerEvent(ManagerEvent e) {
			events.add(e);
		}
	}

	ExecutorService pool = Executors.newCachedThreadPool();
	ServerSocket server;
	Peer asterisk;
	ManagerClient client;

	@After
	public void tearDown() throws Exception {
		if (client != null) client.shutdown();
		if (server != null) server.close();
	}

	/**
	 * Starts a client for the test's peer, and answers its login as the peer.
	 */
	public static ManagerClient login(ServerSocket server, Callable<ManagerClient> start, Peer[] peer, String response) throws Exception {
		// start runs on its own thread because init waits for the Login response that only this
		// thread sends.
		Future<ManagerClient> started = Executors.newSingleThreadExecutor().submit(start);
		peer[0] = Peer.accept(server);
		// The banner must come first: init reads and logs one line before it sends Login.
		peer[0].send("Asterisk Call Manager/1.1\r\n");
		HashMap<String, String> login = peer[0].readMessage();
		assertEquals("Login admin secret", login.get("Action") + " " + login.get("Username") + " " + login.get("Secret"));
		// Echoes the Login ActionID, which handleMessage uses to find the waiting action. Any
		// response other than "Success", such as "Error", makes init close the socket and stay
		// stopped.
		peer[0].send("Response: " + response + "\r\nActionID: " + login.get("ActionID") + "\r\n\r\n");
		// Bounds the wait for init to return at five seconds.
		return started.get(5, TimeUnit.SECONDS);
	}

	ManagerClient start(String timeout) throws Exception {
		server = Peer.listen();
		ManagerSettings settings = new ManagerSettings();
		assertTrue(settings.setXMLSettings(Peer.xml("<ManagerClient name='m' host='127.0.0.1' port='" + server.getLocalPort()
				+ "' username='admin' password='secret' actionTimeout='" + timeout + "'><ManagerEventListener class='"
				+ Recorder.class.getName() + "'/></ManagerClient>")));
		Peer[] peer = new Peer[1];
		client = login(server, () -> (ManagerClient)ManagerClient.getInstance(settings, false), peer, "Success");
		asterisk = peer[0];
		return client;
	}

	@Test
	public void logsInAndHandsEventsToTheConfiguredListener() throws Exception {
		start("1000");
		assertTrue(client.isRunning());
		// A successful login registers the client under the socket's remote address.
		assertSame(client, ManagerClient.getByInetAddress(InetAddress.getByName("127.0.0.1")));
		asterisk.send("Event: Newchannel\r\nChannel: SIP/1000-00000001\r\n\r\n");
		ManagerEvent event = Recorder.events.poll(5, TimeUnit.SECONDS);
		assertEquals("Newchannel", event.getType());
		assertEquals("SIP/1000-00000001", event.getValue("Channel"));
		assertSame(client, event.getClient());

		// The Logoff is read on another thread because shutdown sends it and then waits up to
		// actionTimeout for a reply that never comes before closing.
		Future<HashMap<String, String>> logoff = pool.submit(() -> asterisk.readMessage());
		client.shutdown();
		assertEquals("Logoff", logoff.get(5, TimeUnit.SECONDS).get("Action"));
		assertFalse(client.isRunning());
		// shutdown removes the client from the address map even though its Logoff went unanswered.
		assertNull(ManagerClient.getByInetAddress(InetAddress.getByName("127.0.0.1")));
	}

	@Test
	public void originateSendsItsFieldsAndReturnsTheResponse() throws Exception {
		start("1000");
		// Runs on the pool because originate blocks until its response arrives. Null arguments are
		// left out, while timeout and async are always sent as text.
		Future<ManagerResponse> response = pool.submit(() -> client.originate("SIP/1000", "100", "default", "3",
				null, null, 10000, "Hello", null, null, false));
		HashMap<String, String> action = asterisk.readMessage();
		// ActionID is generated, so it is taken out before comparing; the TreeMap sorts the keys
		// into a stable string.
		String id = action.remove("ActionID");
		assertEquals("{Action=Originate, Async=false, CallerID=Hello, Channel=SIP/1000, Context=default, Exten=100,"
				+ " Priority=3, Timeout=10000}", new java.util.TreeMap<>(action).toString());
		// The leading event has no Response field, so it is dispatched and does not complete the
		// action; only the block carrying the matching ActionID does.
		asterisk.send("Event: Newstate\r\n\r\nResponse: Success\r\nActionID: " + id + "\r\nMessage: queued\r\n\r\n");
		assertEquals("queued", response.get(5, TimeUnit.SECONDS).getValue("Message"));
	}

	@Test
	public void anUnansweredActionGivesNull() throws Exception {
		start("300");
		// With actionTimeout 300 and no answer, originate returns null after about 300 ms. The
		// caller's ActionID "mine" is sent as given instead of a generated one.
		assertNull(client.originate("SIP/1000", null, null, null, null, null, 0, null, null, "mine", true));
		assertEquals("mine", asterisk.readMessage().get("ActionID"));
	}

	@Test
	public void aRefusedConnectionOrLoginLeavesItStopped() throws Exception {
		server = Peer.listen();
		// Closing the listener leaves a port that nothing accepts on, so init fails to connect,
		// logs the error and returns before login.
		server.close();
		assertFalse(ManagerClient.getInstance(new ManagerSettings("127.0.0.1", server.getLocalPort(), "admin", "secret"), false).isRunning());

		server = Peer.listen();
		Peer[] peer = new Peer[1];
		client = login(server, () -> (ManagerClient)ManagerClient.getInstance(
				new ManagerSettings("127.0.0.1", server.getLocalPort(), "admin", "secret"), false), peer, "Error");
		assertFalse(client.isRunning());
		assertNull(ManagerClient.getByInetAddress(InetAddress.getByName("127.0.0.1")));
	}

	@Test
	public void shortChannelNameDropsTheLastSuffix() {
		assertEquals("SIP/1000", ManagerClient.getShortChannelName("SIP/1000-0000000a"));
		// Only the text after the last dash is dropped; earlier dashes stay.
		assertEquals("Local/a-b", ManagerClient.getShortChannelName("Local/a-b-c"));
		// A name without a dash comes back whole.
		assertEquals("DAHDI/1", ManagerClient.getShortChannelName("DAHDI/1"));
	}
}
