package com.bellavio.helpers.game;

/**
 * A reference to map objects that is resolved once the objects of a loaded map exist.
 */
public interface Resolvable {
	void initLoad(ObjectHandleResolver resolver);
}
