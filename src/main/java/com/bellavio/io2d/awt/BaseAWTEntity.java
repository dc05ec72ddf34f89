/*
 * Base for AWT-drawn entities built on BaseEntity: it supplies the per-entity RenderTransform2D by
 * which the default rendering translates and rotates.
 */
package com.bellavio.io2d.awt;

import com.bellavio.io2d.entitysystem.BaseEntity;
import com.bellavio.io2d.entitysystem.render.RenderTransform2D;

public abstract class BaseAWTEntity<E extends BaseAWTEntity<E,M>, M extends BaseAWTMap<E,M>> extends BaseEntity<M>
                          implements IAWTRenderableEntity<E,M>
{
    protected final RenderTransform2D _renderTransform = new RenderTransform2D();

    @Override
    public RenderTransform2D getRenderTransform() {
        return _renderTransform;
    }
}
