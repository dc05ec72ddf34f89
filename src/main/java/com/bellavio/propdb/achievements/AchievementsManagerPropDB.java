/*
 * Loads and saves achievement state in a PropDB node tree whose root node subclasses supply.
 * Loading matches child nodes to known achievements by name and then calls onLoaded; saving writes
 * one child node per achievement.
 */
package com.bellavio.propdb.achievements;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.iogame.achievements.Achievement;
import com.bellavio.iogame.achievements.AchievementCondition;
import com.bellavio.iogame.achievements.AchievementsManager;
import com.bellavio.propdb.PropDB.Node;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AchievementsManagerPropDB extends AchievementsManager
{
	protected AchievementsManagerPropDB() { }

	protected abstract Node getRootNode();

	public void load()
	{
		load(getRootNode());
		onLoaded();
	}

	protected void load(Node node_achievements)
	{
		// Indexed by name so that each stored node finds its achievement; nodes whose name matches
		// none are skipped.
		Map<String, Achievement> achievementMap = MiscLINQ.toMap(achievements, x -> x.Name);

		for(Node node_achievement : node_achievements)
		{
			final Achievement achievement = achievementMap.get(node_achievement.getName());
			if(achievement != null) load(achievement, node_achievement);
		}
	}

	protected void load(Achievement achievement, Node node_me)
	{
		// Missing unlocked and date keys keep the current values, but a missing grind becomes 0,
		// which matches save omitting grind when it is 0.
		achievement.setUnlockedSilent(node_me.get("unlocked", achievement.isUnlocked()));
		achievement.setDateUnlocked(new Date(node_me.get("date", achievement.getDateUnlocked().getTime())));
		achievement.setGrind(node_me.get("grind", 0));


		// Stored as comma-joined names of fulfilled conditions, e.g. "a,b" unlocks a then b.
		for(String condition : node_me.get("conditions", "").split(","))
			achievement.unlockCondition(condition);
	}

	@Override
	protected void save()
	{
		save(getRootNode());
	}

	protected void save(Node node_achievements)
	{
		for(Achievement achievement : achievements)
			save(achievement, node_achievements.add(achievement.Name));
	}

	protected void save(Achievement achievement, Node node_me)
	{
		node_me.set("unlocked", achievement.isUnlocked());
		node_me.set("date", achievement.getDateUnlocked().getTime());
		int grind = achievement.getGrind();
		if(grind > 0) node_me.set("grind", grind);
		// Only fulfilled conditions are joined, so an achievement with conditions but none
		// fulfilled stores an empty string.
		if(achievement.Conditions.length > 0)
			node_me.set("conditions",
					Arrays.stream(achievement.Conditions)
							.filter(AchievementCondition::isFulfilled)
							.map(x -> x.Name)
							.collect(Collectors.joining(",")));
	}
}
