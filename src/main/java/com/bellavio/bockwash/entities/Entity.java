/*
 * Base class for game entities. It keeps a collision box and a centre point in step with the
 * position, and runs fade-in and fade-out opacity. setPos refreshes both the box and the centre.
 * setSize changes only the dimensions, so it must come before setPos, as the constructors do. tick
 * updates fade, and render applies that alpha around the subclass drawing.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.AchievementsMgr;
import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameState;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.io2d.awt.AWTPos2DEntity;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public abstract class Entity extends AWTPos2DEntity<Entity, GameState>
{

  /**
   * Layer values returned by getLayer; NUM_LAYERS covers 0 to 7, and 0 is used by background and
   * debug entities.
   */
  public static final int LAYER_BOCKLZ = 1;
  public static final int LAYER_WASCHM = 2;
  public static final int LAYER_PROJEKTILE = 3;
  public static final int LAYER_VOGEL = 4;
  public static final int LAYER_SHOOTER = 5;
  public static final int LAYER_EFFECTS = 6;
  public static final int LAYER_UI = 7;
  public static final int NUM_LAYERS = 8;

  protected final Vector2D centerPos = new Vector2D();
  protected final Rectangle2D.Double collbox = new Rectangle2D.Double();
  /**
   * -1 means no fade-out is running; otherwise this counts the ticks since doFade.
   */
  protected int fading = -1;
  protected int maxFade;
  protected int fadeIn;
  protected int maxFadeIn;
  protected float fade = 1;
  private boolean active = true;
  private boolean fullyVisible;

  public Entity()
  {
    this.getTransform().interpolated = false;
  }

  public BockWash getGame()
  {
    return this._map.Game;
  }

  public AchievementsMgr getAchievementsMgr()
  {
    return this.getGame().getAchievementsMgr();
  }

  public boolean isActive()
  {
    return this.active;
  }

  public void setFadeIn(int fadeIn)
  {
    this.fadeIn = fadeIn;
    this.maxFadeIn = fadeIn;
    // Starting at 0 makes isInvisible true until tick raises the fade.
    this.fade = 0;
  }

  public void setSize(double w, double h)
  {
    this.collbox.width = w;
    this.collbox.height = h;
  }

  public boolean intersects(Entity e)
  {
    return this.collbox.intersects(e.collbox);
  }

  public double getWidth()
  {
    return this.collbox.width;
  }

  public double getHeight()
  {
    return this.collbox.height;
  }

  //Fading

  public void doFade(int max)
  {
    // Only the first call starts a fade-out; active is never set back to true, so later calls are
    // ignored.
    if (this.active)
    {
      this.active = false;
      this.fading = 0;
      this.maxFade = max;
    }
  }

  @Override
  public boolean isInvisible(boolean shadow)
  {
    // In the shadow pass, entities without a shadow are skipped.
    return (this.fade == 0 || (shadow && !this.hasShadow()));
  }

  protected boolean hasShadow()
  {
    return false;
  }

  //Render

  protected void renderWithoutTransform(Graphics2D g)
  {
  }

  @Override
  public void renderTransform(Graphics2D g, boolean shadow)
  {
    Vector2D pos = this.getPos();
    g.translate(pos.X, pos.Y);
    // Rotates around the box centre in local coordinates after translating to the top-left
    // position.
    g.rotate(this.getRotation(), this.getWidth() * 0.5, this.getHeight() * 0.5);
  }

  @Override
  public void render(Graphics2D g, boolean shadow)
  {
    this.renderWithoutTransform(g);

    // Alpha compositing is applied only below 0.99 opacity, and the previous composite is restored
    // afterwards.
    if (!this.fullyVisible)
    {
      Composite c = MiscAWT.setAlpha(g, this.fade);
      super.render(g, shadow);
      g.setComposite(c);
    } else
      super.render(g, shadow);
  }

  //Standard Tick Actions

  @Override
  protected void tick()
  {
    // A fade-out takes precedence over a fade-in. Example with maxFade 60: after 30 ticks fade is
    // 0.5; at tick 60 fade is 0 and the entity is deleted.
    if (this.fading != -1)
    {
      //Fading out
      this.fading++;
      if (this.fading >= this.maxFade)
      {
        this.fading = this.maxFade;
        this.delete();
      }
      this.fade = 1.0f - (float) this.fading / this.maxFade;
    } else if (this.fadeIn > 0)
    {
      //Fading in
      this.fadeIn--;
      // Example with maxFadeIn 20 after 5 ticks: fadeIn is 15, so fade is 1 - 15/20 = 0.25.
      this.fade = 1.0f - (float) this.fadeIn / this.maxFadeIn;
    }
    this.fullyVisible = this.fade > 0.99f;
  }

  public void onScreenResize(double scale)
  {
    //Override me if that's your thing!
  }

  //Collbox

  protected void doCollbox()
  {
    Vector2D pos = this.getPos();
    this.collbox.x = pos.X;
    this.collbox.y = pos.Y;
  }

  //POSITIONS

  public void setCenterPos(Vector2D pos)
  {
    this.setCenterPos(pos.X, pos.Y);
  }

  public void setCenterPos(double x, double y)
  {
    // Example with a 60×60 entity centred on (100,100): the position becomes (70,70).
    this.setPos(x - this.getWidth() * 0.5, y - this.getHeight() * 0.5);
  }

  public boolean contains(Vector2D p)
  {
    return this.contains(p.X, p.Y);
  }

  public boolean contains(double x, double y)
  {
    return collbox.contains(x, y);
  }

  @Override
  public void setPos(double x, double y)
  {
    Vector2D pos = this.getPos();
    pos.put(x, y);
    // centerPos = position + size/2, so it is only correct if the size was set before this call.
    this.centerPos.put(this.getWidth(), this.getHeight());
    this.centerPos.mulSelf(0.5);
    this.centerPos.addSelf(pos);
    this.doCollbox();
  }

  public Vector2D getCenterPos()
  {
    return this.centerPos;
  }

  public double getOrder()
  {
    // Uses the centre's Y, so entities lower on screen give larger values.
    return this.centerPos.Y;
  }
}
