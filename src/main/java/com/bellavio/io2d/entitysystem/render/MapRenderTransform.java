package com.bellavio.io2d.entitysystem.render;

import com.bellavio.helpers.math.Vector2D;
import com.bellavio.iogame.UpsCounter;

import java.util.ArrayList;
import java.util.List;

public class MapRenderTransform<E extends IRenderableEntity> {
	public final UpsCounter FpsCounter = new UpsCounter();
	
	/** Layers on which objects are rendered. */
	public List<E>[] Layers;

	/** Total time the last rendering of the map took, in milliseconds  */
	public long ms_Render;
	
	public long Fps;
	
	public final Vector2D wpos_offset = new Vector2D();
	public double w_scale = 1;
	
	public MapRenderTransform(int numLayers) {
		// The layer count is fixed here; every entity layer must stay below numLayers.
		Layers = new List[numLayers];
		for (int i = 0; i < Layers.length; i++) {
			Layers[i] = new ArrayList<>();
		}
	}
	
	// HELPER VECTOR
	public final Vector2D vec_helper = new Vector2D();
	
	public void clearLayers() {
		for (List<E> layer: Layers) { layer.clear(); }
	}
	
	public void rebuildLayers(Iterable<E> objs) {
		// Clears first so objects missing from objs drop out; each updateLayer then re-adds its
		// object through its own map.
		clearLayers();
		for (E obj: objs) {
			obj.updateLayer();
		}
	}
}
