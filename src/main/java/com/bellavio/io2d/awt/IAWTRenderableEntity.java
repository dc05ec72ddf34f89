/*
 * Gives an entity default AWT drawing. renderObj skips entities that do not exist or are invisible
 * in the current pass. Otherwise it moves the Graphics2D to the entity's render position and
 * rotation, then calls render or renderShadow.
 */
package com.bellavio.io2d.awt;

import com.bellavio.io2d.entitysystem.render.IRenderableEntity;
import com.bellavio.io2d.entitysystem.render.RenderTransform2D;

import java.awt.Graphics2D;

public interface IAWTRenderableEntity<E extends IAWTRenderableEntity<E, M>, M extends IAWTRenderableMap<E>>
    extends IRenderableEntity<E, M>
{
    default boolean renderObj(Graphics2D g, boolean shadow) {
        if(exists() && !isInvisible(shadow)) {
            render(g, shadow);
            return true;
        }
        return false;
    }

    default boolean isInvisible(boolean shadow) {
        // By default an entity is hidden in the shadow pass and shown in the normal pass; override
        // to draw shadows.
        return shadow;
    }

    default void renderTransform(Graphics2D g, boolean shadow)
    {
        RenderTransform2D transform = getRenderTransform();
        // Translating before rotating makes the rotation turn about the entity's position.
        g.translate(transform.pos_render.X,transform.pos_render.Y);
        g.rotate(transform.rotation_render);
    }

    default void render(Graphics2D g, boolean shadow) {
        // Changes g's transform without restoring it; renderObjs resets it after each object
        // drawn.
        renderTransform(g, shadow);
        if(shadow) {
            renderShadow(g);
        }
        else
        {
            render(g);
        }
    }

    void render(Graphics2D g);

    default void renderShadow(Graphics2D g){}
}
