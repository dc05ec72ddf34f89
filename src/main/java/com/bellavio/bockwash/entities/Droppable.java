/*
 * Base for objects a Vogel carries. Physics stays off while the object is carried. onDrop turns
 * physics on with the given velocity and detaches the bird. By default a water hit only makes the
 * carrying bird lose its box.
 */
package com.bellavio.bockwash.entities;

public abstract class Droppable extends PhysicObj
{
  protected Vogel myVogel;

  public Droppable()
  {
    this.physics = false;
  }

  public void setVogel(Vogel v)
  {
    this.myVogel = v;
  }

  public void hitWater(double angle, boolean byPlayer2)
  {
    if (myVogel != null)
      myVogel.loseBox();
  }

  public boolean collides()
  {
    return true;
  }

  public void onDrop(double x, double y, boolean byPlayer2)
  {
    this.physics = true;
    this.vel.X = x;
    this.vel.Y = y;
    this.myVogel = null;
  }
}
