package com.bellavio.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class HelpersTest {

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
