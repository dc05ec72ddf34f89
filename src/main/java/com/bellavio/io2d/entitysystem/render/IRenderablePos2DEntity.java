/*
 * Keeps an entity's render transform in step with its 2D world transform: resets copy the current
 * position and rotation, and each frame blends the old and new values by a progress fraction.
 */
package com.bellavio.io2d.entitysystem.render;

import com.bellavio.io2d.entitysystem.IPos2DEntity;
import com.bellavio.io2d.entitysystem.Transform2D;

/**  An entity which can be rendered (by an IRenderableMap) and which has a 2D world position */
public interface IRenderablePos2DEntity<E extends IRenderablePos2DEntity<E, M>, M extends IRenderableMap<E>> extends IPos2DEntity, IRenderableEntity<E, M> {
	@Override
	default void onResetDeltaPos() {
		getRenderTransform().pos_render.put(getPos());
	}
	
	@Override
	default void onResetDeltaRotation() {
		getRenderTransform().rotation_render = getRotation();
	}
	
	@Override
	default void afterOnFrame(double progress) {
		defaultAfterOnFrame(this, progress);
	}
	
	public static void defaultAfterOnFrame(IRenderablePos2DEntity<?, ?> e, double progress) {
		Transform2D transform = e.getTransform();
		RenderTransform2D renderTransform = e.getRenderTransform();
		// Computes oldPos + deltaPos × progress inside pos_render without a temporary vector, so
		// put, mulSelf and addSelf must run in this order; oldPos (0,0), delta (10,0), progress
		// 0.5 gives (5,0).
		renderTransform.pos_render.put(transform.deltaPos);
		renderTransform.pos_render.mulSelf(progress);
		renderTransform.pos_render.addSelf(transform.oldPos);
		// Rotation is blended the same way, adding the scaled rotationSegment to oldRotation.
		renderTransform.rotation_render = transform.oldRotation + (transform.rotationSegment * progress);
	}
}
