/*
 * Base for AWT-drawn entities that have a 2D position: it combines Pos2DEntity with both rendering
 * interfaces and owns the render transform they read.
 */
package com.bellavio.io2d.awt;

import com.bellavio.io2d.entitysystem.BaseMap;
import com.bellavio.io2d.entitysystem.Pos2DEntity;
import com.bellavio.io2d.entitysystem.render.IRenderablePos2DEntity;
import com.bellavio.io2d.entitysystem.render.RenderTransform2D;

public abstract class AWTPos2DEntity<E extends AWTPos2DEntity<E,M>, M extends BaseMap<E,M> & IAWTRenderableMap<E>>
    extends Pos2DEntity<M> implements IAWTRenderableEntity<E,M>, IRenderablePos2DEntity<E,M>
{
    /**
     * One per entity; renderTransform translates and rotates by its pos_render and
     * rotation_render.
     */
    protected final RenderTransform2D _renderTransform = new RenderTransform2D();

    @Override
    public RenderTransform2D getRenderTransform() {
        return _renderTransform;
    }

    @Override
    public void afterPreTick()
    {
        super.afterPreTick();
    }

    @Override
    public void afterOnFrame(double progress) {
        // Explicitly selects the IRenderablePos2DEntity default for afterOnFrame.
        IRenderablePos2DEntity.super.afterOnFrame(progress);
    }
}
