/*
 * Checks that after one StringBuilder is freed to ObjectPool, two concurrent getInstance calls
 * give it to exactly one caller and a non-null instance to the other.
 */
package com.evdelix.orderlycalls.base;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

public class ObjectPoolTest {

	@Test
	public void twoRequestsForOneFreedInstanceGetItAndANewOne() throws Exception {
		StringBuilder freed = new StringBuilder();
		ObjectPool.free(freed);
		LinkedList list = (LinkedList)ObjectPool.pool.get(StringBuilder.class.getName());
		Object[] got = new Object[2];
		Thread[] requests = new Thread[2];
		// Both requests see the freed instance before either may take it.
		synchronized (list) {
			for (int i = 0; i < 2; i++) {
				final int n = i;
				requests[i] = new Thread(() -> got[n] = ObjectPool.getInstance(StringBuilder.class));
				requests[i].start();
				while (requests[i].getState() != Thread.State.BLOCKED) Thread.sleep(10);
			}
		}
		for (Thread request : requests) request.join(5000);
		// The exclusive or passes only when exactly one thread received the freed instance, so it
		// fails when both or neither did.
		assertTrue(got[0] == freed ^ got[1] == freed);
		assertNotNull(got[0] == freed ? got[1] : got[0]);
	}
}
