/*
 * A box carried by a Vogel that needs two water hits. The first hit leaves it swinging and slows
 * the bird; the second drops it. Dropping does not call the superclass onDrop, so physics stays
 * off and tick moves the box directly. Over flyMax ticks it glides toward the fixed target
 * (-100,800), with a sway and hop that shrink as it goes, while a parachute opens. It calls
 * giveWasserschlauch once when within 100 units of the target, then fades out over 60 ticks.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Graphics2D;

public class GartenschlauchBox extends Droppable
{

  protected boolean hanging;
  protected boolean dropped;
  protected boolean done;
  protected double sinus;
  protected double sinusVary;
  protected double distanceMax;
  protected double targetRotation;
  protected double baumeln;
  protected int flyMax;
  protected int fly;
  protected int parachute;

  protected final Vector2D startPos = new Vector2D();
  protected final Vector2D target = new Vector2D();
  protected final Vector2D help = new Vector2D();

  public GartenschlauchBox()
  {
    this.reibung = 1;
    this.gewicht = 7;
    this.setSize(60, 60);
    this.hanging = false;
    this.dropped = false;
    this.done = false;
    this.sinus = 0;
    this.sinusVary = 200;
    this.flyMax = 300;
    this.fly = 0;
    this.parachute = 0;

  }

  @Override
  public void hitWater(double angle, boolean byPlayer2)
  {
    // Hits count only while the box is carried; after onDrop myVogel is null, so further hits do
    // nothing.
    if (this.myVogel != null)
    {
      if (this.hanging)
      {
        this.onDrop(0, 0, byPlayer2);
        MediaLib.SoundSchlauchboxHit2.play();
      } else
      {
        this.hanging = true;
        this.myVogel.slowDown();
        MediaLib.SoundSchlauchboxHit.play();
      }
    }
  }

  @Override
  public boolean collides()
  {
    return !this.dropped;
  }

  @Override
  protected void tick()
  {
    super.tick();
    // Once doFade has run the entity is inactive, so motion freezes while it fades out.
    if (!this.isActive())
      return;

    if (this.dropped)
    {

      // The parachute grows by one per tick up to 69; render uses this value to scale it.
      if (this.parachute < 69)
        this.parachute++;

      if (this.fly < this.flyMax)
      {
        this.fly++;
        // Example with flyMax 300 and fly 150: doneness is 0.5, so the straight-line part is
        // halfway to the target.
        double doneness = ((double) this.fly) / this.flyMax;

        this.help.X = (this.target.X - this.startPos.X) * doneness;
        this.help.Y = (this.target.Y - this.startPos.Y) * doneness;

        // The sine makes three full sway cycles over the flight, scaled by 1 - doneness. At
        // doneness 1/12, sin is 1, so the box sits about 119 right and 46 up from the straight
        // line; at 0.5, sin(3π) is about 0, so it lies on the line.
        this.setCenterPos(this.startPos.X + this.help.X + Math.sin(doneness * 2 * Math.PI * 3) * 130 * (1 - doneness),
                this.startPos.Y + this.help.Y - Math.abs(Math.sin(doneness * 2 * Math.PI * 3)) * 50 * (1 - doneness));

        // Tilts up to 0.5 radians in step with the sway, turning at most 0.05 per tick toward that
        // angle.
        this.targetRotation = Misc2D.normalizeRotation(Math.sin(doneness * 2 * Math.PI * 3) * .5);
        this.setRotation(Misc2D.rotateTo(this.getRotation(), this.targetRotation, 0.05));

        // The done flag makes sure the reward is given only once per flight.
        if (!this.done && this.target.getDist(this.centerPos) < 100)
        {
          this._map.giveWasserschlauch();
          this.done = true;
        }
      } else
        this.doFade(60);

    } else if (this.hanging)
    {
      // The swing phase advances 0.03 per tick, so one full swing of ±0.5 radians takes about 209
      // ticks.
      this.baumeln = Misc2D.normalizeRotation(this.baumeln + 0.03);
      this.targetRotation = Misc2D.normalizeRotation(-Math.sin(this.baumeln) * .5);
      this.setRotation(Misc2D.rotateTo(this.getRotation(), this.targetRotation, 0.1));
    }
  }

  @Override
  public void render(Graphics2D g)
  {
    g.drawImage(MediaLib.Img.schlauchBox, -1, -1, null);
    if (this.dropped)
      if (this.parachute < 69)
        g.drawImage(MediaLib.Img.fallschirm, -31 + (69 - this.parachute) / 2, 5 - this.parachute, 54 + this.parachute,
                this.parachute, null);
      else
        g.drawImage(MediaLib.Img.fallschirm, -31, -64, null);
  }

  @Override
  public int getLayer()
  {
    // Once dropped, the box is drawn on the shooter layer instead of the washing layer.
    return this.dropped ? LAYER_SHOOTER : LAYER_WASCHM;
  }

  @Override
  public void onDrop(double x, double y, boolean byPlayer2)
  {
    // Ignores the velocity arguments and does not call the superclass, so physics stays off and
    // tick drives the flight.
    if (this.myVogel != null)
    {
      this.myVogel.loseBox();
      this.myVogel = null;
    }
    this._map.onGoodShot();
    this.dropped = true;
    // Needed because getLayer's result changes as soon as dropped is set.
    this.updateLayer();

    // The flight starts from the current centre; tick interpolates from here toward the target.
    this.startPos.put(this.centerPos);
    this.target.X = -100;
    this.target.Y = 800;
    this.distanceMax = this.startPos.getDist(this.target);
  }
}
