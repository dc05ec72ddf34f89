/*
 * Map base for AWT rendering that owns the MapRenderTransform on which the IAWTRenderableMap
 * defaults depend.
 */
package com.bellavio.io2d.awt;

import com.bellavio.io2d.entitysystem.BaseEntity;
import com.bellavio.io2d.entitysystem.BaseMap;
import com.bellavio.io2d.entitysystem.render.MapRenderTransform;

public class BaseAWTMap<E extends BaseEntity<M> & IAWTRenderableEntity<E, M> , M extends BaseAWTMap<E, M>>
    extends BaseMap<E, M>implements IAWTRenderableMap<E>
{

    public BaseAWTMap()
    {
        // getNumLayers() is read once, during construction, to size the transform.
        _renderTransform = new MapRenderTransform<>(getNumLayers());
    }

    public final MapRenderTransform<E> _renderTransform;
    @Override
    public MapRenderTransform<E> getRenderTransform() {
        return _renderTransform;
    }
}
