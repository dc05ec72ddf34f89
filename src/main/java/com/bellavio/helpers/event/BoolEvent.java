package com.bellavio.helpers.event;

import com.bellavio.helpers.BoolConsumer;

/**
 * An event whose handlers get a boolean.
 */
public class BoolEvent extends BaseEvent<BoolConsumer> {

	BoolEvent(BoolEventSource source) {
		super(source);
		}

	}
