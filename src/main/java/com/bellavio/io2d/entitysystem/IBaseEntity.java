/*
 * Handleable entity contract with spawn and the hooks called during ticks and init.
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.game.Handleable;

public interface IBaseEntity extends Handleable {
	void spawn();

	void afterPreTick();

	void afterOnFrame(double delta);

	void onAfterInit();
}
