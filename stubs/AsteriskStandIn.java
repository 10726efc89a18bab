/*
 * A plain stand-in for Asterisk, the PBX that OrderlyCalls serves; Asterisk itself cannot be
 * installed here. It is not part of the program: run it with `java stubs/AsteriskStandIn.java`.
 *
 *   manager [port] [username] [secret]   the Manager Interface on 127.0.0.1 (5038 admin secret)
 *   call DIGITS [port]                    places one FastAGI call to 127.0.0.1 (4573)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;

public class AsteriskStandIn {

	static int lastChannel = 0;

	/**
	 * The unique suffix that Asterisk appends to a channel's name.
	 */
	static synchronized String nextChannelSuffix() {
		return String.format("%08x", ++lastChannel);
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0 && args[0].equals("manager")) {
			manager(args.length > 1 ? Integer.parseInt(args[1]) : 5038,
				args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "secret");
		} else if (args.length > 1 && args[0].equals("call")) {
			call(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 4573);
		} else {
			System.err.println("usage: manager [port] [username] [secret] | call DIGITS [port]");
		}
	}

	static void manager(int port, String username, String secret) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Manager Interface on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> {
				try {
					session(socket, username, secret);
				} catch (IOException e) {
					System.out.println("Session ended: " + e.getMessage());
				}
			}).start();
		}
	}

	/**
	 * One Manager connection: reads actions up to a blank line and answers each.
	 */
	static void session(Socket socket, String username, String secret) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		send(out, "Asterisk Call Manager/1.1\r\n");
		boolean loggedIn = false;
		LinkedHashMap<String, String> action = new LinkedHashMap<>();
		String line;
		while ((line = in.readLine()) != null) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				action.put(line.substring(0, colon), line.substring(colon + 1).trim());
				continue;
			}
			if (!line.isEmpty() || action.isEmpty()) continue;
			System.out.println("Action: " + action);
			String name = action.getOrDefault("Action", "");
			String id = "ActionID: " + action.getOrDefault("ActionID", "") + "\r\n";
			String channel = action.get("Channel");
			if (name.equalsIgnoreCase("Login")) {
				loggedIn = username.equals(action.get("Username")) && secret.equals(action.get("Secret"));
				send(out, loggedIn ? "Response: Success\r\n" + id + "Message: Authentication accepted\r\n\r\n"
					: "Response: Error\r\n" + id + "Message: Authentication failed\r\n\r\n");
			} else if (!loggedIn) {
				send(out, "Response: Error\r\n" + id + "Message: Permission denied\r\n\r\n");
			} else if (name.equalsIgnoreCase("Logoff")) {
				send(out, "Response: Goodbye\r\n" + id + "Message: Thanks for all the fish.\r\n\r\n");
				break;
			} else if (name.equalsIgnoreCase("Originate") && channel != null) {
				send(out, "Response: Success\r\n" + id + "Message: Originate successfully queued\r\n\r\n");
				String newChannel = channel + "-" + nextChannelSuffix();
				// Unlike Asterisk, which reports a call's progress in many events, this stub
				// answers an Originate at once with only a Newchannel and a Hangup event for the
				// new channel.
				send(out, "Event: Newchannel\r\nChannel: " + newChannel + "\r\n\r\n");
				send(out, "Event: Hangup\r\nChannel: " + newChannel + "\r\n\r\n");
			} else {
				// Only Login, Logoff and an Originate with a Channel are handled here, whereas the
				// Asterisk Manager Interface supports many more actions.
				send(out, "Response: Error\r\n" + id + "Message: Invalid or unknown action\r\n\r\n");
			}
			action = new LinkedHashMap<>();
		}
		socket.close();
	}

	static void send(Writer out, String text) throws IOException {
		out.write(text);
		out.flush();
	}

	/**
	 * Places one FastAGI call and answers its commands, as a caller who enters DIGITS would.
	 */
	static void call(String digits, int port) throws IOException {
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		send(out, "agi_network: yes\nagi_request: agi://127.0.0.1:" + port + "/\n"
			+ "agi_channel: SIP/1000-" + nextChannelSuffix() + "\nagi_callerid: 1000\n"
			+ "agi_context: default\nagi_extension: 100\nagi_priority: 1\n\n");
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println("AGI command: " + line);
			String command = line.toUpperCase();
			if (command.startsWith("STREAM FILE") || command.startsWith("SAY DIGITS")) {
				send(out, "200 result=0\n");
			} else if (command.startsWith("GET DATA")) {
				send(out, "200 result=" + digits + "\n");
			} else if (command.startsWith("HANGUP")) {
				send(out, "200 result=1\n");
			} else {
				// Only STREAM FILE, SAY DIGITS, GET DATA and HANGUP are answered here, while
				// Asterisk's AGI accepts many more, such as ANSWER; GET DATA returns the fixed
				// DIGITS without playing or waiting.
				send(out, "510 Invalid or unknown command\n");
			}
		}
		socket.close();
		System.out.println("Call ended");
	}
}
