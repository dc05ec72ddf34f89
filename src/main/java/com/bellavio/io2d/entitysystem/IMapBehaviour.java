/*
 * Callbacks a map receives as entities are added, removed or cleared.
 */
package com.bellavio.io2d.entitysystem;

public interface IMapBehaviour<E> {
	void onAdded(E obj);

	void onRemoved(E obj);

	void onAllRemoved();
}
