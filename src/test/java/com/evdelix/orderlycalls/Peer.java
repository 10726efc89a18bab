/*
 * Plays the Asterisk side of a loopback connection in tests. It opens a listener or wraps a
 * socket, reads single lines or messages ended by a blank line, and writes raw text. Each write is
 * flushed at once, so the code under test sees every reply immediately.
 */
package com.evdelix.orderlycalls;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * One end of a loopback connection in a test, playing Asterisk's side.
 */
public class Peer {
	public Socket socket;
	BufferedReader in;
	Writer out;

	public Peer(Socket socket) throws IOException {
		this.socket = socket;
		// A 20-second read timeout makes a test fail, rather than hang, when an expected line
		// never arrives.
		socket.setSoTimeout(20000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	public static ServerSocket listen() throws IOException {
		// Port 0 lets the system pick a free port, bound to loopback only. 50 is the accept
		// backlog, and the accept timeout is also 20 seconds.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		return server;
	}

	public static Peer accept(ServerSocket server) throws IOException {
		return new Peer(server.accept());
	}

	public String readLine() throws IOException {
		return in.readLine();
	}

	/** Reads "Key: value" lines up to a blank line. */
	public HashMap<String, String> readMessage() throws IOException {
		HashMap<String, String> message = new HashMap<>();
		String line;
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			// The key is everything before the first colon. The value starts two characters later,
			// so every line must contain ": ".
			message.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 2));
		}
		return message;
	}

	public void send(String text) throws IOException {
		out.write(text);
		out.flush();
	}

	/**
	 * Parses a snippet and returns its root Element, the form that setXMLSettings takes.
	 */
	public static Element xml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}
}
