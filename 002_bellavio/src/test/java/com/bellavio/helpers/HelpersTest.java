package com.bellavio.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void numbersParseOrFallBack() {
		assertEquals(42, Misc.getAsInt(" 42 "));
		assertThrows(NumberFormatException.class, () -> Misc.getAsInt("4x2"));
		assertEquals(7, Misc.getAsInt("", 7));
		assertEquals(-3L, Misc.getAsLong("x", -3L));
		assertNull(Misc.tryGetAsInt("1.5"));
		assertEquals(1.5f, Misc.tryGetAsFloat("1.5"));
		assertEquals(65535, (int) Misc.tryGetAsUShort("65535"));
		assertNull(Misc.tryGetAsUShort("65536"));
		assertNull(Misc.tryGetAsUShort("-1"));
		assertEquals(3, Misc.modNegToPos(-1, 4));
		assertEquals("01:01:05", Misc.formatHHmmss(3665));
	}

	@Test
	void base64RoundTripsAndRejectsBadInput() throws FormatException {
		byte[] data = "Bock|Wäsche".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, Misc.base64decode(Misc.base64encode(data)));
		assertThrows(FormatException.class, () -> Misc.base64decode("not base64!"));
	}

	public static class Model {
		public String name;
		public int[] ports;
		public boolean on;
	}

	@Test
	void jsonReadsThroughTheParserAndRejectsMalformedInput() throws FormatException {
		Model model = JSON.deserialize("{ \"name\": \"a \\\"b\\\"\", // comment\n \"ports\": [1, 2], \"on\": true }", Model.class);
		assertEquals("a \"b\"", model.name);
		assertArrayEquals(new int[] { 1, 2 }, model.ports);
		assertTrue(model.on);
		assertEquals(model.name, JSON.deserialize(JSON.serialize(model, true), Model.class).name);

		for (String bad : List.of("", "{", "{\"name\" \"x\"}", "{\"name\": \"x\"} extra", "{\"name\": \"unclosed}"))
			assertThrows(FormatException.class, () -> JSON.deserialize(bad, Model.class), bad);
	}
}
