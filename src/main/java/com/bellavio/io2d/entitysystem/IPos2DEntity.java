/*
 * Position and rotation handling over an entity's Transform2D that tracks movement within a tick
 * for interpolation. afterPreTick snapshots the current pose as the old one, and later set calls
 * record the change since that snapshot. The first set and the teleport variants clear the change
 * instead.
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Pos2D;
import com.bellavio.helpers.math.Vector2D;

public interface IPos2DEntity extends IBaseEntity {
	Transform2D getTransform();

	default void setPos(Vector2D pos) {
		setPos(pos.X, pos.Y);
	}

	default void setPos(Pos2D pos) {
		setPos(pos.Position.X, pos.Position.Y, pos.Rotation);
	}

	default void setPos(double x, double y) {
		Transform2D t = getTransform();
		t.Pos2D.Position.put(x, y);
		// Example: with oldPos (2,3), a move to (5,7) gives deltaPos (3,4); the first setPos, or
		// any with interpolation off, zeroes the delta.
		if(t.positionSet && t.interpolated) {
            t.deltaPos.put(t.Pos2D.Position);
            t.deltaPos.subSelf(t.oldPos);
        }
		else
			resetDeltaPos();
		t.positionSet = true;
	}

	default void setPos(Vector2D pos, double rot) {
		setPos(pos);
		setRotation(rot);
	}

	default void setPos(double x,double y, double rot) {
	    setPos(x,y);
	    setRotation(rot);
    }

	default void setPosTeleport(double x, double y) {
		setPos(x, y);
		// Clears the delta even when interpolated, so no movement is recorded across the jump.
		resetDeltaPos();
	}

	default void setRotationTeleport(double rotation) {
		setRotation(rotation);
		resetDeltaRotation();
	}

	default void setRotation(double rot) {
		Transform2D t = getTransform();
		t.Pos2D.Rotation = rot;
		// The segment is computed from the tick-start and new rotations; otherwise it is zeroed.
		if(t.interpolated && t.rotationSet)
			t.rotationSegment = Misc2D.interpolateRotationSegment(t.oldRotation, rot);
		else
			resetDeltaRotation();
		t.rotationSet = true;
	}

	default Vector2D getPos() {
		// Returns the transform's own vector, so changing it bypasses delta tracking.
		return getTransform().Pos2D.Position;
	}

	default Pos2D getPos2D() {
		return getTransform().Pos2D;
	}

	default double getRotation() {
		return getTransform().Pos2D.Rotation;
	}

	void onResetDeltaPos();

	default void resetDeltaPos() {
		// The hook runs before oldPos is overwritten, so it still sees the previous snapshot.
		onResetDeltaPos();
		Transform2D t = getTransform();
		t.oldPos.put(t.Pos2D.Position);
		t.deltaPos.put(0,0);
	}

	void onResetDeltaRotation();

	default void resetDeltaRotation() {
		onResetDeltaRotation();
		Transform2D t = getTransform();
		t.oldRotation = t.Pos2D.Rotation;
		t.rotationSegment = 0;
	}

	/** after preTick */
	@Override default void afterPreTick() { resetDelta(); }

	default void resetDelta() {
		resetDeltaPos();
		resetDeltaRotation();
	}

	default Vector2D getDeltaPos() {
		return getTransform().deltaPos;
	}

	default Vector2D getOldPos() {
		return getTransform().oldPos;
	}
}
