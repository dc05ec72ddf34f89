/*
 * An event whose handlers are Consumers, each taking one argument of type T.
 */
package com.bellavio.helpers.event;

import java.util.function.Consumer;

public class ArgEvent<T> extends BaseEvent<Consumer<T>> {


	ArgEvent(ArgEventSource<T> source) {
		super(source);
		}


	}
