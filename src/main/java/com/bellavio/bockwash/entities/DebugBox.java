/*
 * Draws a 5×5 magenta square that is re-centred on the mouse position every tick.
 */
package com.bellavio.bockwash.entities;

import java.awt.Color;
import java.awt.Graphics2D;

public class DebugBox extends Entity
{

  @Override
  public void render(Graphics2D g)
  {
    g.setColor(Color.MAGENTA);
    g.fillRect(0, 0, 5, 5);
  }

  @Override
  protected void tick()
  {
    super.tick();
    this.setCenterPos(_map.getMouseX(), _map.getMouseY());
  }

  @Override
  public int getLayer()
  {
    return 0;
  }
}
