package com.bellavio.helpers;

/**
 * Something that holds on to a resource, a registration or a thread until it is disposed.
 */
public interface IDisposable {
	IDisposable DO_NOTHING = () -> {};

	void dispose();
}
