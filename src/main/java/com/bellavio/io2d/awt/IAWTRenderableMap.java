/*
 * Draws a map and its entities with AWT. renderScene calls startRender, which stores the result of
 * FpsCounter.count() in Fps; render then applies the world scale and offset, draws any pre-object
 * content, and draws the objects. Layer 0 is drawn first, then a shadow pass over every object,
 * then the remaining layers. After each drawn object the Graphics2D transform is reset to its
 * state after the map transform. worldToScreen and screenToWorld convert points in place, and
 * alignViewAt moves the offset so that a chosen world point lands on a chosen screen point.
 */
package com.bellavio.io2d.awt;

import com.bellavio.helpers.math.Vector2D;
import com.bellavio.io2d.entitysystem.render.IRenderableMap;
import com.bellavio.io2d.entitysystem.render.MapRenderTransform;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public interface IAWTRenderableMap<E extends IAWTRenderableEntity<E, ? extends IAWTRenderableMap<E>>> extends IRenderSource,IRenderableMap<E> {
    static <R extends IAWTRenderableEntity<?, ?>> void renderObjs(Graphics2D g,
                                                                  AffineTransform originalTransform,
                                                                Iterable<R> objs,
                                                                  boolean shadow)
    {
        for(R obj : objs)
        {
            // The reset is needed only when the object drew, because renderObj changes the
            // transform only in that case.
            if(obj.renderObj(g, shadow))
            {
                g.setTransform(originalTransform);
            }
        }
    }

    default void startRender(Graphics2D g)
    {
        MapRenderTransform<E> t = getRenderTransform();
        t.Fps = t.FpsCounter.count();
        render(g);
    }

    default void renderPreObjs(Graphics2D g)
    {}

    default void doRenderTransform(Graphics2D g)
    {
        MapRenderTransform<?> t = getRenderTransform();
        g.scale(t.w_scale, t.w_scale);
        g.translate(t.wpos_offset.X, t.wpos_offset.Y);
    }

    default void render(Graphics2D g)
    {
        doRenderTransform(g);
        renderPreObjs(g);
        renderAllObjs(g);
    }

    default void renderAllObjs(Graphics2D g)
    {
        MapRenderTransform<E> mrt = getRenderTransform();
        AffineTransform t = g.getTransform();
        if(shouldRenderLayer(0)) {
            // Layer 0 is drawn before the shadows, so it lies beneath them and every later layer
            // lies above them.
            renderObjs(g, t, mrt.Layers[0], false);
        }
        if(shouldRenderLayer(-1)) {
            // The shadow pass goes over every object from enumerateObjs(), not a single layer;
            // layer index -1 lets shouldRenderLayer turn it off.
            renderObjs(g, t, enumerateObjs(), true);
        }
        for (int i = 1; i < mrt.Layers.length; i++)
        {
            if(shouldRenderLayer(i)) {
                renderObjs(g, t, mrt.Layers[i], false);
            }
        }
    }

    default boolean shouldRenderLayer(int layer) {
        return true;
    }

    default void renderScene(Graphics2D g)
    {
        startRender(g);
    }

    default void setRenderTime(long ms)
    {
        getRenderTransform().ms_Render = ms;
    }

    default void worldToScreen(Vector2D pos)
    {
        MapRenderTransform<E> t = getRenderTransform();
        // screen = (world + offset) * scale; world (10,0) with offset (5,0) and scale 2 gives
        // (30,0).
        pos.addSelf(t.wpos_offset);
        pos.mulSelf(t.w_scale);
    }

    default void screenToWorld(Vector2D pos)
    {
        MapRenderTransform<E> t = getRenderTransform();
        // Inverse of worldToScreen: 30 / 2 - 5 gives back 10.
        pos.divSelf(t.w_scale);
        pos.subSelf(t.wpos_offset);
    }

    default void alignViewAt(double wpos_x, double wpos_y, double spos_x, double spos_y)
    {
        MapRenderTransform<E> t = getRenderTransform();
        // Shared scratch vector on the transform, overwritten by each call.
        Vector2D vec_helper = t.vec_helper;
        vec_helper.put(wpos_x, wpos_y);
        worldToScreen(vec_helper);
        // spos now holds the screen shift needed to move wpos onto spos. The following steps give
        // new offset = offset + shift / scale: with scale 2, offset 0, wpos 10 and spos 100, the
        // shift is 80 and the new offset is 40, and (10 + 40) * 2 = 100.
        spos_x -= vec_helper.X;
        spos_y -= vec_helper.Y;
        vec_helper.put(t.wpos_offset);
        worldToScreen(vec_helper);
        vec_helper.addSelf(spos_x, spos_y);
        screenToWorld(vec_helper);
        t.wpos_offset.put(vec_helper);
        // Called only after wpos_offset holds its new value.
        onTransformChanged();
    }

    default void alignViewAt(Vector2D wpos, Vector2D spos)
    {
        alignViewAt(wpos, spos.X, spos.Y);
    }

    default void alignViewAt(double wpos_x, double wpos_y, Vector2D spos)
    {
        alignViewAt(wpos_x, wpos_y, spos.X, spos.Y);
    }

    default void alignViewAt(Vector2D wpos, double spos_x, double spos_y)
    {
        alignViewAt(wpos.X, wpos.Y, spos_x, spos_y);
    }
}
