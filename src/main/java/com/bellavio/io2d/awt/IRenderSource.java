package com.bellavio.io2d.awt;

import java.awt.Graphics2D;

public interface IRenderSource {
    /** initiates rendering of a frame. Counts frames, applies scaling, calls render */
    void renderScene(Graphics2D g);
    void setRenderTime(long ms);
}
