/*
 * Checks that a handler which disposes its own registration and then throws still passes its
 * exception out of fire. The removal it asked for while firing must also take effect, so a second
 * fire runs nothing and the source reports that it is unused.
 */
package com.bellavio.helpers.event;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Disposable;

import org.junit.jupiter.api.Test;

class EventSourceTest {

	@Test
	void aHandlerThatThrowsLeavesTheSourceUsable() {
		EventSource source = new EventSource();
		int[] runs = { 0 };
		// A one-element array lets the handler reach its own registration from inside the lambda.
		Disposable[] binding = new Disposable[1];
		binding[0] = source.Event.registerHandler(() -> {
			runs[0]++;
			binding[0].dispose();
			throw new UnsupportedOperationException("handler failed");
		});
		assertThrows(UnsupportedOperationException.class, source::fire);

		// the handler's own removal, queued while firing, has run
		source.fire();
		assertEquals(1, runs[0]);
		assertFalse(source.isUsed());
	}
}
