/*
 * Runs an AGIServer with ExampleProcessor on a loopback port and plays Asterisk against it. The
 * call helper sends a call's agi_ environment, answers every command and records the commands
 * until the server closes the socket. The tests check the full prompt sequence and the Originate
 * callback it leads to through a ManagerClient. They also check early endings on "#", on a hang-up
 * result and on an error reply, and that a host outside the Accept list is refused. tearDown stops
 * OrderlyCalls and the server so that sockets are released.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.Peer;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClientTest;
import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;
import com.evdelix.orderlycalls.base.Definition;
import com.evdelix.orderlycalls.examples.ExampleProcessor;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AGIServerTest {

	AGIServer server;

	@After
	public void tearDown() {
		OrderlyCalls.shutdown();
		OrderlyCalls.setInstance(null);
		if (server != null) server.shutdown();
	}

	AGIServer start(String accept) throws Exception {
		// Binds port 0 only to learn a free port number, then closes the socket so the AGIServer
		// can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		AGISettings settings = new AGISettings();
		assertTrue(settings.setXMLSettings(Peer.xml("<AGIServer name='agi' processorClass='" + ExampleProcessor.class.getName()
				+ "'><Bind host='127.0.0.1' port='" + port + "'><Accept host='" + accept + "'/></Bind></AGIServer>")));
		server = (AGIServer)AGIServer.getInstance(settings, false);
		// isRunning is true only when at least one ServerSocket managed to bind.
		assertTrue(server.isRunning());
		return server;
	}

	/**
	 * Places a call as Asterisk does, answering GET DATA with the reply given; returns the commands.
	 */
	static List<String> call(AGIServer server, String getDataReply) throws Exception {
		Peer asterisk = connect(server);
		// The blank line ends the environment, which AGIConnection reads in its constructor before
		// any command is sent.
		asterisk.send("agi_request: agi://127.0.0.1/\nagi_channel: SIP/1000-0000000a\nagi_callerid: 1000\n"
				+ "agi_context: default\nagi_extension: 100\nagi_priority: 1\n\n");
		List<String> commands = new ArrayList<>();
		String line;
		// Every line read is one command. GET DATA gets the reply chosen by the test and every
		// other command gets "200 result=0". The loop ends when process closes the socket after
		// processCall returns or throws.
		while ((line = asterisk.readLine()) != null) {
			commands.add(line);
			asterisk.send((line.startsWith("GET DATA") ? getDataReply : "200 result=0") + "\n");
		}
		return commands;
	}

	static Peer connect(AGIServer server) throws Exception {
		AGISettings.BindSettings bind = (AGISettings.BindSettings)((AGISettings)server.getSettings()).getBindings().get(0);
		return new Peer(new Socket("127.0.0.1", bind.getPort()));
	}

	@Test
	public void aCallRunsTheExampleAndItsCallback() throws Exception {
		ServerSocket managerPort = Peer.listen();
		ManagerSettings managerSettings = new ManagerSettings("127.0.0.1", managerPort.getLocalPort(), "admin", "secret");
		// A one-second action timeout keeps any unanswered sendAction wait short.
		managerSettings.setActionTimeout(1000);
		HashMap definitions = new HashMap();
		definitions.put(managerSettings, new Definition("m", ManagerClient.class.getName(), ManagerSettings.class.getName()));
		Peer[] manager = new Peer[1];
		ManagerClient client = ManagerClientTest.login(managerPort, () -> {
			// The client is created through OrderlyCalls from a map of settings to Definition, so
			// OrderlyCalls.getService can find it.
			OrderlyCalls.init(definitions);
			return (ManagerClient)OrderlyCalls.getService("default");
		}, manager, "Success");
		start("127.0.0.1");
		int callers = ExampleProcessor.getCallerCount();

		assertEquals("[STREAM FILE please-enter-your \"#\", GET DATA office-code 30000 4, STREAM FILE you-entered \"#\","
				+ " SAY DIGITS 1234 \"#\", STREAM FILE thank-you-for-calling \"#\", HANGUP]", call(server, "200 result=1234").toString());
		assertEquals(callers + 1, ExampleProcessor.getCallerCount());

		// Ten seconds later the callback is originated, and its listener follows it until Hangup.
		HashMap<String, String> originate = manager[0].readMessage();
		assertEquals("Originate SIP/1000 100 default 3", originate.get("Action") + " " + originate.get("Channel") + " "
				+ originate.get("Exten") + " " + originate.get("Context") + " " + originate.get("Priority"));
		assertEquals(1, client.getEventListeners().size());
		// The Originate response is matched by its ActionID. After the Hangup event the callback
		// listener is expected to remove itself, which the loop below polls for up to five seconds
		// (50 × 100 ms).
		manager[0].send("Response: Success\r\nActionID: " + originate.get("ActionID") + "\r\n\r\n"
				+ "Event: Newchannel\r\nChannel: SIP/1000-0000000b\r\n\r\nEvent: Hangup\r\nChannel: SIP/1000-0000000b\r\n\r\n");
		for (int i = 0; i < 50 && !client.getEventListeners().isEmpty(); i++) Thread.sleep(100);
		assertTrue(client.getEventListeners().isEmpty());
		managerPort.close();
	}

	@Test
	public void aHashOrAHangupEndsTheCallAtOnce() throws Exception {
		start("127.0.0.1");
		String prompts = "[STREAM FILE please-enter-your \"#\", GET DATA office-code 30000 4";
		// "#" ends the call right after GET DATA, with a HANGUP. A result of "-1" and a non-200
		// reply both make command throw, so no HANGUP follows them.
		assertEquals(prompts + ", HANGUP]", call(server, "200 result=#").toString());
		assertEquals(prompts + "]", call(server, "200 result=-1").toString());
		assertEquals(prompts + "]", call(server, "510 Invalid or unknown command").toString());
	}

	@Test
	public void aHostOutsideTheAcceptListIsTurnedAway() throws Exception {
		start("127.0.0.2");
		// A refused host has its socket closed at once, so readLine returns null.
		assertNull(connect(server).readLine());
		server.shutdown();
		assertFalse(server.isRunning());
	}
}
