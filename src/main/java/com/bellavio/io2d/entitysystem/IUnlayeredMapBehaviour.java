/*
 * Turns all three map callbacks into no-ops for maps that need none.
 */
package com.bellavio.io2d.entitysystem;

public interface IUnlayeredMapBehaviour<E> extends IMapBehaviour<E> {
	@Override default void onAdded(E obj) {}

	@Override default void onRemoved(E obj) {}

	@Override default void onAllRemoved() {}
}
