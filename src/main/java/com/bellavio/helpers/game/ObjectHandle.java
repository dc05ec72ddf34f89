package com.bellavio.helpers.game;

/**
 * Refers to one map object; on load it is pointed at the object the map holds under its save id.
 */
public class ObjectHandle<H extends Handleable> implements Resolvable {
	private H object;

	public H get() {
		return object;
	}

	public void set(H object) {
		this.object = object;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initLoad(ObjectHandleResolver resolver) {
		if(object != null)
			object = (H)resolver.tryFindObject(object.getSaveID());
	}
}
