/*
 * Remembers where a drag began and refuses a new start until stopDrag clears the dragging flag.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.math.Vector2D;

public class DraggingAction2D {
	
	public final Vector2D _wpos_DraggingAt = new Vector2D();
	private boolean _isDragging = false;
	
	public boolean startDrag(final Vector2D wpos) {
		// A second start while dragging returns false and keeps the first position.
		if (this._isDragging) { return false; }
		this._isDragging = true;
		this._wpos_DraggingAt.put(wpos);
		return true;
	}
	
	public void stopDrag() { this._isDragging = false; }
	
	public boolean isDragging() { return this._isDragging; }
	
}
