package com.evdelix.orderlycalls.asterisk.agi;

import java.io.IOException;

/**
 * An AGI application.  The AGIServer takes its instances from the
 * ObjectPool and frees them after each call, so one instance serves many
 * calls, one at a time.
 */
public interface AGIReusableProcessor {
	/**
	 * Handle one call.
	 * @param call The call's connection.
	 * @throws IOException When the caller hangs up or the connection fails.
	 */
	void processCall(AGIConnection call) throws IOException;
}
