/*
 * Makes the reset, frame and init hooks no-ops while keeping afterPreTick's delta reset.
 */
package com.bellavio.io2d.entitysystem;

public interface IEmptyPos2DEntity extends IPos2DEntity {
	@Override default void onResetDeltaPos() {}

	@Override default void onResetDeltaRotation() {}

	@Override default void afterOnFrame(double delta) {}

	@Override default void onAfterInit() {}

	@Override default void afterPreTick() { IPos2DEntity.super.afterPreTick(); }
}
