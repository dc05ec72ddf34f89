package com.bellavio.helpers.game;

import java.util.ArrayList;

/**
 * Refers to several map objects; on load each is pointed at the object the map holds under its
 * save id, and those the map does not hold are dropped.
 */
public class ObjectList<H extends Handleable> extends ArrayList<H> implements Resolvable {
	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings("unchecked")
	public void initLoad(ObjectHandleResolver resolver) {
		replaceAll(x -> (H)resolver.tryFindObject(x.getSaveID()));
		removeIf(x -> x == null);
	}
}
