/*
 * Base for a game's achievement set: a subclass registers achievements through addAchievement,
 * supplies icons through getIcons and persistence through save. After registration, onLoaded
 * attaches two icons to each achievement. Every achievement shares one change callback, which
 * saves and then raises OnAchievementUnlocked when the changed achievement is unlocked.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.ui.awt.ScalingIcon;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AchievementsManager {
	public static final int STANDARD_ICON_SIZE = 64;
	
	protected final List<Achievement> achievements = new ArrayList<>();
	protected final Map<String, Achievement> achievementsByName = new HashMap<>();
	
	private final ArgEventSource<Achievement> onAchievementUnlocked = new ArgEventSource<>();
	public final ArgEvent<Achievement> OnAchievementUnlocked = onAchievementUnlocked.Event;
	
	protected AchievementsManager() {
	}
	protected void onLoaded() {
		for (Achievement achievement : achievements) {
			BufferedImage[] images = getIcons(achievement.Id);
			// Index 0 becomes the unlocked icon and index 1 the locked icon, matching the
			// parameter order of Achievement.setIcons; any extra images are ignored.
			if (images == null || images.length < 2)
				throw new RuntimeException("Less than 2 icons for "+achievement.Id+" ("+(images == null ? "null" : images.length)+")");
			achievement.setIcons(
				new ScalingIcon(images[0], STANDARD_ICON_SIZE, STANDARD_ICON_SIZE),
				new ScalingIcon(images[1], STANDARD_ICON_SIZE, STANDARD_ICON_SIZE));
		}
	}
	
	protected abstract BufferedImage[] getIcons(int id);
	
	/**
	 * A single consumer instance is handed to every achievement, so all changes route into
	 * onChanged.
	 */
	private final Consumer<Achievement> onChanged = this::onChanged;
	protected Achievement addAchievement(String name) {
		return addAchievement(name, false);
	}
	protected Achievement addAchievement(String name, boolean secret) {
		// The id is the list size before adding, so ids run 0, 1, 2… in registration order; the
		// third achievement added gets id 2.
		Achievement achievement = new Achievement(name, achievements.size(), onChanged);
		achievement.setSecret(secret);
		achievements.add(achievement);
		// Names must be unique because getAchievementByName looks them up in this map.
		if (achievementsByName.put(name, achievement) != null) //Add...if name was taken...
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	/**
	 * Grind achievements are created without a secret flag.
	 */
	protected Achievement addAchievement(String name, int grind) {
		Achievement achievement = new Achievement(name, achievements.size(), grind, onChanged);
		achievements.add(achievement);
		if (achievementsByName.put(name, achievement) != null) //Add...if name was taken...
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	protected Achievement addAchievement(String name, String... conditions) {
		Achievement achievement = new Achievement(name, achievements.size(), conditions, onChanged);
		achievements.add(achievement);
		if (achievementsByName.put(name, achievement) != null) //Add...if name was taken...
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	
	public Achievement getAchievementByName(String name) {
		return achievementsByName.get(name);
	}
	
	protected abstract void save();
	private void onChanged(Achievement achievement) {
		//When achievements are unlocked/changed, save them.
		save();
		
		// Relocking or grind progress still saves, but the event fires only when the achievement
		// is unlocked after the change and a handler is registered.
		if (achievement.isUnlocked() && onAchievementUnlocked.isUsed())
			onAchievementUnlocked.fire(achievement);
	}
	
	public List<Achievement> getAll() {
		return achievements;
	}
}
