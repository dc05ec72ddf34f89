package com.bellavio.io2d.entitysystem.render;

import com.bellavio.io2d.entitysystem.IMapBehaviour;

/** 
 * A map part of an entity system which can render things.
 */
public interface IRenderableMap<E extends IRenderableEntity<E, ? extends IRenderableMap<E>>> extends IMapBehaviour<E> {
	MapRenderTransform<E> getRenderTransform();
	
	default void onAdded(E obj) { obj.updateLayer(); }
	/**
	 * Calls the map's own updateLayer, so the object is taken off every layer even when it no
	 * longer reports this map.
	 */
	default void onRemoved(E obj) { updateLayer(obj); }
	default void onAllRemoved() { getRenderTransform().clearLayers(); }
	
	Iterable<E> enumerateObjs();
	
	default void updateLayer(E obj) {
		MapRenderTransform<E> t = getRenderTransform();
		
		// remove it from every layer, it could be on the wrong
		for (int i = 0; i < t.Layers.length; i++) { t.Layers[i].remove(obj); }
		
		// also the object might have been removed or destroyed
		// in which case it shouldn't stay on its layers.
		if (!obj.exists()) return;
		if (obj.getMap() != this) return;
		
		int layer = obj.getLayer();
		// LAYER_NONE or any lower number keeps the object off all layers; a layer at or above
		// Layers.length throws.
		if (layer > IRenderableEntity.LAYER_NONE) {
			t.Layers[layer].add(obj);
		}
	}
	
	/** Should be called whenever {@link #getRenderTransform()} is changed. */
	default void onTransformChanged() { }
	
	/** Gets the total number of layers. */
	default int getNumLayers() { return 1; }
	
	default void rebuildLayers() { getRenderTransform().rebuildLayers(enumerateObjs()); }
	
	default void setScale(double scale) {
		// Writing w_scale directly would skip onTransformChanged.
		getRenderTransform().w_scale = scale;
		onTransformChanged();
	}
	default double getScale() { return getRenderTransform().w_scale; }
}
