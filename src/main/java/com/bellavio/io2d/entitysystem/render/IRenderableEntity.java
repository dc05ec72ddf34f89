package com.bellavio.io2d.entitysystem.render;

import com.bellavio.helpers.math.Vector2D;
import com.bellavio.io2d.entitysystem.IBaseEntity;

/** 
 * An entity which can be rendered (by an IRenderableMap)
 * @param <M> Type of the map which can render this.
 */
public interface IRenderableEntity<E extends IRenderableEntity<E, M>, M extends IRenderableMap<E>> extends IBaseEntity {
	/** Do not render this object on any layer. */
	public static final int LAYER_NONE = -1;
	
	/** Layer number to render on when no other is specified */
	public static final int LAYER_BACKGROUND = 0;
	
	/** Gets the number of the layer this object should be rendered on. */
	default int getLayer() { return LAYER_BACKGROUND; }
	
	/** Transform data for the rendering */
	RenderTransform2D getRenderTransform();
	/**
	 * updateLayer in IRenderableMap compares this against the map; an object whose map differs is
	 * kept off all layers.
	 */
	M getMap();
	
	/**
	 * Returns the pos_render vector itself, so changing the result changes where the entity is
	 * drawn.
	 */
	default Vector2D getRenderPos() { return getRenderTransform().pos_render; }
	
	/** Updates the layer of this object */
	default void updateLayer() { getMap().updateLayer((E)this); }
	
	@Override default void onAfterInit() { }
}
