/*
 * Animates a large goat whose horn and back points sway between two poses, and lets other code
 * look up points along its back. Each tick advances a looping frame counter and turns it into a
 * sine value, downness, between -1 and 1. Every BackCoord is moved with that value. The five back
 * points form a polyline; its segment lengths are measured each tick so getCurrentPosNRot can map
 * a fraction of the back's length to a point. Render shows one of two images, chosen by which half
 * of the cycle the frame is in.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public class BigBock extends Entity
{
  protected final Point help = new Point();
  protected double downness;
  protected int maxFrame;
  protected int halfMaxFrame;
  protected int frame = 0;
  protected double length;

  protected final BackCoord hjorn1 = new BackCoord(170, 30, 178, 31);
  protected final BackCoord hjorn2 = new BackCoord(154, 29, 157, 28);
  /**
   * Five points give four segments; lengths[k] is the distance from point k to point k+1.
   */
  protected final BackCoord[] backCoords = new BackCoord[5];
  protected final double[] lengths = new double[backCoords.length - 1];

  public BigBock()
  {
    setSize(300, 200);
    setPos(0, 500);
    backCoords[0] = new BackCoord(145, 105, 140, 110);
    backCoords[1] = new BackCoord(120, 110, 120, 120);
    backCoords[2] = new BackCoord(85, 122, 85, 125);
    backCoords[3] = new BackCoord(43, 155, 40, 156);
    backCoords[4] = new BackCoord(24, 190, 24, 197);
  }

  @Override
  protected void init(boolean load)
  {
    super.init(load);
    // Zen mode uses a 300-frame cycle instead of 110. In tick, Zen also advances the frame only
    // when randomBool() is true, which slows the sway further.
    this.maxFrame = _map.isZen() ? 300 : 110;
    this.halfMaxFrame = this.maxFrame / 2;
  }

  @Override
  protected void tick()
  {
    super.tick();
    if (!_map.isZen() || Misc.randomBool())
      frame++;
    if (frame >= maxFrame)
      frame = 0;

    // Example with maxFrame 110: frame 0 gives 0, and frame 55 gives sin(π), about 0. Frames in
    // between give values between -1 and 1.
    downness = Math.sin((double) frame / maxFrame * Math.PI * 2);
    calculateBack();
  }

  protected void calculateBack()
  {
    this.hjorn1.calcPos(downness);
    this.hjorn2.calcPos(downness);

    // Reset before summing, because the segments are measured again after every pose change.
    this.length = 0;
    for (var i = 0; i < backCoords.length; i++)
    {
      this.backCoords[i].calcPos(downness);
      if (i > 0)
      {
        lengths[i - 1] = this.backCoords[i - 1].vec.getDist(this.backCoords[i].vec);
        this.length += lengths[i - 1];
      }
    }
  }

  public double getCurrentPosNRot(Vector2D putIn, double backness)
  {
    // Example with segment lengths 10, 20, 30 and 40 and backness 0.25: atLen is 25. The loop
    // subtracts 10, leaving 15, which fits in segment 1, so the point lies 75% of the way from
    // backCoords[1] to backCoords[2].
    var atLen = this.length * backness;

    var i = 0;
    // The loop stops at the last segment, so a target past the end extrapolates along that segment
    // rather than indexing beyond the array.
    while (i < this.lengths.length - 1 && atLen > this.lengths[i])
    {
      atLen -= this.lengths[i];
      i++;
    }
    backness = atLen / this.lengths[i];

    var b1 = this.backCoords[i];
    var b2 = this.backCoords[i + 1];

    // The result is in the goat's local coordinates, without getPos added. The return value is
    // always 0.
    putIn.X = b1.vec.X + (b2.vec.X - b1.vec.X) * backness;
    putIn.Y = b1.vec.Y + (b2.vec.Y - b1.vec.Y) * backness;
    return 0;
  }

  /**
   * Unlike getCurrentPosNRot, these horn points are turned into world coordinates by adding the
   * entity position.
   */
  public void putHjornlz(Vector2D h1, Vector2D h2)
  {
    var pos = this.getPos();
    h1.put(this.hjorn1.vec);
    h1.addSelf(pos);
    h2.put(this.hjorn2.vec);
    h2.addSelf(pos);
  }

  @Override
  public void render(Graphics2D g)
  {
    // Frame always stays below maxFrame, and both cycle lengths are even. So frame / halfMaxFrame
    // is 0 in the first half and 1 in the second; with 110, frames 0–54 show image 0.
    g.drawImage(MediaLib.Img.bigbock[frame / halfMaxFrame], 0, 0, null);
    g.setColor(Color.BLACK);
  }

  @Override
  public int getLayer()
  {
    return 0;
  }

  public static class BackCoord
  {

    /**
     * The two given endpoints are stored as a midpoint plus half their difference. calcPos(1)
     * gives the first endpoint, calcPos(-1) the second, and calcPos(0) the midpoint.
     */
    private final Vector2D middle;
    private final Vector2D dif;
    private final Vector2D vec;

    public BackCoord(double x1, double y1, double x2, double y2)
    {
      this.middle = new Vector2D((x1 + x2) / 2, (y1 + y2) / 2);
      this.vec = new Vector2D();
      this.dif = new Vector2D(this.middle.X - x1, this.middle.Y - y1);
    }

    public void calcPos(double ness)
    {
      this.vec.X = this.middle.X - this.dif.X * ness;
      this.vec.Y = this.middle.Y - this.dif.Y * ness;
    }
  }
}
