package com.bellavio.io2d.entitysystem.render;

import com.bellavio.helpers.math.Vector2D;

/**
 * Data for the position and rotation of a {@link IRenderableEntity}, for rendering.
 */
public class RenderTransform2D {
	/**
	 * Final and mutated in place, so references handed out stay current.
	 */
	public final Vector2D pos_render = new Vector2D();
	public double rotation_render;
}
