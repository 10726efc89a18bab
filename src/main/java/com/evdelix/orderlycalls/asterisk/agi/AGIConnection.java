package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * One FastAGI call: the environment Asterisk sent with it, and the commands
 * that are sent back to Asterisk on its socket.
 */
public class AGIConnection {
	Socket socket;
	BufferedReader reader;
	Writer writer;
	/**
	 * The agi_ variables sent before the first command.
	 */
	Message environment = new Message();
	boolean timedOut = false;

	/**
	 * Reads the call's environment, lines "agi_name: value" up to a blank line.
	 * @param socket The accepted socket of the call.
	 */
	public AGIConnection(Socket socket) throws IOException {
		this.socket = socket;
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			environment.addPair(new Pair(line));
		}
	}

	public String getAGIProperty(String name) {
		return environment.getValue(name);
	}

	public Socket getSocket() {
		return socket;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * Send one command and read its reply, "200 result=N" and maybe more.
	 * @return What follows "result=" in the reply.
	 * @throws IOException At the end of the stream, on a result of -1 or a reply other than 200.
	 */
	String command(String command) throws IOException {
		writer.write(command + "\n");
		writer.flush();
		String reply = reader.readLine();
		if (reply == null) throw new IOException("Connection closed during " + command);
		int start = reply.indexOf("result=");
		if (!reply.startsWith("200 ") || start < 0) throw new IOException(command + ": " + reply);
		String result = reply.substring(start + 7);
		if (result.startsWith("-1")) throw new IOException(command + ": hung up");
		return result;
	}

	/**
	 * @return The first word of a result.
	 */
	static String value(String result) {
		int space = result.indexOf(' ');
		return space < 0 ? result : result.substring(0, space);
	}

	public int streamFile(String file, String escapeDigits) throws IOException {
		return Integer.parseInt(value(command("STREAM FILE " + file + " \"" + escapeDigits + "\"")));
	}

	/**
	 * @return The digits entered.
	 */
	public String getData(String file, long timeout, int maxDigits) throws IOException {
		String result = command("GET DATA " + file + " " + timeout + " " + maxDigits);
		timedOut = result.endsWith("(timeout)");
		return value(result);
	}

	public int sayDigits(String digits, String escapeDigits) throws IOException {
		return Integer.parseInt(value(command("SAY DIGITS " + digits + " \"" + escapeDigits + "\"")));
	}

	public void hangUp() throws IOException {
		command("HANGUP");
	}
}
