/*
 * Checks the JSON reader and writer on the public-field classes below, stripping an extension from
 * a path, and rotating an image that was first padded for it.
 */
package com.bellavio.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelpersTest {

	public static class Model {
		public String name;
		public int[] ports;
		public boolean on;
	}

	public static class Scaled {
		public Float scale;
		public Float[] steps;
	}

	@Test
	void jsonReadsThroughTheParserAndRejectsMalformedInput() throws FormatException {
		// The input holds escaped quotes and a line comment, both of which the reader must accept.
		Model model = JSON.deserialize("{ \"name\": \"a \\\"b\\\"\", // comment\n \"ports\": [1, 2], \"on\": true }", Model.class);
		assertEquals("a \"b\"", model.name);
		assertArrayEquals(new int[] { 1, 2 }, model.ports);
		assertTrue(model.on);
		assertEquals(model.name, JSON.deserialize(JSON.serialize(model, true), Model.class).name);

		// Empty input, an unclosed object, a missing colon, trailing text and an unterminated
		// string must each throw FormatException.
		for (String bad : List.of("", "{", "{\"name\" \"x\"}", "{\"name\": \"x\"} extra", "{\"name\": \"unclosed}"))
			assertThrows(FormatException.class, () -> JSON.deserialize(bad, Model.class), bad);
	}

	@Test
	void jsonReadsBoxedFloatsAndRefusesToWriteAMapAsAnEmptyObject() throws FormatException {
		Scaled scaled = JSON.deserialize("{\"scale\": 1.5, \"steps\": [0.5, 2]}", Scaled.class);
		assertEquals(1.5f, scaled.scale);
		assertArrayEquals(new Float[] { 0.5f, 2f }, scaled.steps);

		assertThrows(IllegalStateException.class, () -> JSON.serialize(new HashMap<>(Map.of("a", 1)), false));
	}

	@Test
	void pathWithoutExtensionKeepsDotsInFolderNames() {
		// A dot in the folder name is not read as the start of an extension.
		assertEquals("dir.d/name", MiscIO.getWithoutExtension("dir.d/name"));
		assertEquals("dir.d/name", MiscIO.getWithoutExtension("dir.d/name.txt"));
	}

	@Test
	void anImagePreparedForRotationIsNotClippedByAQuarterTurn() {
		BufferedImage src = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics g = src.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 100, 50);
		g.dispose();
		// The 100 × 50 red image is padded by resize4rotate and turned a quarter; more than 4700
		// of its 5000 pixels must stay fully opaque, so little is cut off.
		BufferedImage turned = MiscImg.rotateImage(MiscImg.resize4rotate(src), Math.PI / 2);
		int opaque = 0;
		for (int x = 0; x < turned.getWidth(); x++)
			for (int y = 0; y < turned.getHeight(); y++)
				if (turned.getRGB(x, y) >>> 24 == 255) opaque++;
		assertTrue(opaque > 4700, opaque + " of 5000 pixels");
	}
}
