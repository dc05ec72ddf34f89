/*
 * A named flag whose callback runs only when its fulfilled value actually changes; Achievement
 * supplies a callback that rechecks all of its conditions.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.Misc;

public class AchievementCondition {
	public static final AchievementCondition[] NO_CONDITIONS = new AchievementCondition[0];
	
	public final String Name;
	private boolean fulfilled;
	private final Runnable onModified;
	
	public AchievementCondition(String name, Runnable onModified) {
		this.Name = Misc.notNull(name);
		this.onModified = Misc.notNull(onModified);
	}
	
	public boolean isFulfilled() {
		return fulfilled;
	}
	public void setFulfilled(boolean fulfilled) {
		// Setting the value it already has does nothing and runs no callback.
		if (fulfilled != this.fulfilled) {
			this.fulfilled = fulfilled;
			onModified.run();
		}
	}
}
