/*
 * Tests how OrderlyQExampleSettings reads an OrderlyQ element built by Peer.xml: its attributes,
 * its TextMessage child, its toString text, the parse and constToStr helpers, and which child
 * content setXMLSettings refuses.
 */
package com.evdelix.orderlycalls.examples;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.Peer;

import org.junit.Test;

public class OrderlyQExampleSettingsTest {

	@Test
	public void parsesAttributesAndItsTextMessage() throws Exception {
		OrderlyQExampleSettings settings = new OrderlyQExampleSettings();
		assertTrue(settings.setXMLSettings(Peer.xml("<OrderlyQ name='q' rateStrategy='agent' rate='x'"
				+ " activate='size' activateSize='3' hangup='wait' hangupWait='2.5' textSend='delay' textDelay='0.5'"
				+ " music='jazz'><TextMessage>Call us back</TextMessage></OrderlyQ>")));
		assertEquals(OrderlyQExampleSettings.AGENT_DEPENDENT, settings.getRateStrategy());
		// Although rate is 'x', 4.2 is expected, so a non-numeric rate attribute does not set the
		// value.
		assertEquals(4.2, settings.getRate(), 0);
		// No rounding attribute is given, so rounding is expected to stay INVALID.
		assertEquals(OrderlyQExampleSettings.INVALID, settings.getRounding());
		assertEquals("Call us back", settings.getTextMessage());
		assertTrue(settings.toString().startsWith("OrderlyQExample Name: q, rateStrategy: AGENT_DEPENDENT, rate: 4.2,"
				+ " activate: SIZE size: 3, hangup: WAIT time: 2.5, rounding: INVALID, music: jazz,"));
		assertEquals(OrderlyQExampleSettings.DELAY, settings.getTextSend());
		assertTrue(settings.toString().endsWith(", text delay: 0.5"));
		assertEquals("DOWN", OrderlyQExampleSettings.constToStr(OrderlyQExampleSettings.parse("down")));
		// parse is expected to ignore case, since "down" gives DOWN, and to map null to INVALID.
		assertEquals("INVALID", OrderlyQExampleSettings.constToStr(OrderlyQExampleSettings.parse(null)));
	}

	@Test
	public void rejectsAnythingButAtMostOneTextMessageOfText() throws Exception {
		assertTrue(new OrderlyQExampleSettings().setXMLSettings(Peer.xml("<OrderlyQ/>")));
		// Both are refused: a second TextMessage, and a TextMessage holding an element instead of
		// text.
		String[] children = {"<TextMessage>a</TextMessage><TextMessage>b</TextMessage>",
				"<TextMessage><b>a</b></TextMessage>"};
		for (String child : children) {
			assertFalse(child, new OrderlyQExampleSettings().setXMLSettings(Peer.xml("<OrderlyQ>" + child + "</OrderlyQ>")));
		}
	}
}
