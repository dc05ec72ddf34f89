package com.bellavio.iogame.achievements;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.Icon;

/**
 * Natural order puts unlocked achievements first, then sorts by ascending Id within each group.
 */
public class Achievement implements Comparable<Achievement> {
	/** The internal name of the achievement */
	public final String Name;
	/** The id of this achievement; 0..(number of achievements-1) */
	public final int Id;
	/** The grind level that is required to unlock this achievement; 0 if grinding cannot unlock this */
	public final int MaxGrind;
	/** An array of {@link AchievementCondition}s that need to be fulfilled in order to unlock the achievement */
	public final AchievementCondition[] Conditions;
	
	private Icon _iconLocked, _iconUnlocked;
	/**
	 * Stays at the epoch until setUnlocked changes the state or setDateUnlocked restores a saved
	 * date.
	 */
	private Date _dateUnlocked = new Date(0L);
	private boolean _unlocked, _secret;
	private int _grind;
	private final Consumer<Achievement> _onChanged;
	
	/**
	 * Create a new instance
	 * @param name Internal name
	 * @param id Unique id; lowest is 0, highest is (number of achievements-1)
	 * @param onChanged Callback for when unlocked
	 */
	Achievement(String name, int id, Consumer<Achievement> onChanged) {
		this(name, id, 0, Misc.EMPTYSTRINGS, onChanged);
	}
	/**
	 * Create a new instance
	 * @param name Internal name
	 * @param id Unique id; lowest is 0, highest is (number of achievements-1)
	 * @param maxGrind Grind to unlock
	 * @param onChanged Callback for when unlocked
	 */
	Achievement(String name, int id, int maxGrind, Consumer<Achievement> onChanged) {
		this(name, id, maxGrind, Misc.EMPTYSTRINGS, onChanged);
	}
	/**
	 * Create a new instance
	 * @param name Internal name
	 * @param id Unique id; lowest is 0, highest is (number of achievements-1)
	 * @param conditions Names of the conditions for unlocking this achievements
	 * @param onChanged Callback for when unlocked
	 */
	Achievement(String name, int id, String[] conditions, Consumer<Achievement> onChanged) {
		this(name, id, 0, conditions, onChanged);
	}
	/**
	 * Constructor
	 * @param name Internal name
	 * @param id Unique id; lowest is 0, highest is (number of achievements-1)
	 * @param maxGrind Grind to unlock
	 * @param conditions Names of the conditions for unlocking this achievements
	 * @param onChanged Callback for when unlocked
	 */
	private Achievement(String name, int id, int maxGrind, String[] conditions, Consumer<Achievement> onChanged) {
		this.Name = name;
		this.Id = id;
		this._onChanged = onChanged;
		this.MaxGrind = maxGrind;
		
		// Every condition change re-checks all conditions, so clearing one relocks an unlocked
		// achievement. setUnlocked ignores calls that change nothing, so a re-check that keeps the
		// same state fires no callback.
		Runnable checkConditionsUnlocked = () -> setUnlocked(areConditionsUnlocked());
		// The conditions exist only as named here; unlockCondition can fulfil them but never adds
		// new ones.
		this.Conditions = Arrays.stream(conditions).map((x) -> new AchievementCondition(x, checkConditionsUnlocked))
		.toArray((i) -> new AchievementCondition[i]);
	}
	
	/**
	 * Fulfill a condition for this achievement (see {@link #Conditions}).
	 * @param name Name of the condition to fulfill
	 * @return True if the named condition was found; false otherwise
	 */
	public boolean unlockCondition(String name) {
		AchievementCondition condition = MiscLINQ.firstOrDefault(Conditions, (x) -> x.Name.equals(name));
		if (condition == null) return false;
		condition.setFulfilled(true);
		return true;
	}
	/**
	 * Set the icons for this achievement
	 * @param iconUnlocked Icon for when the achievement is unlocked
	 * @param iconLocked Icon for when the achievement is locked
	 */
	public void setIcons(Icon iconUnlocked, Icon iconLocked) {
		_iconUnlocked = iconUnlocked;
		_iconLocked = iconLocked;
	}
	/**
	 * Checks if all {@link #Conditions} are fulfilled
	 * @return False if no conditions exist or they are not all fulfilled; true otherwise
	 */
	private boolean areConditionsUnlocked() {
		// Without this guard, allMatch on an empty stream would return true. A condition-less
		// achievement would then count as unlocked on every re-check.
		if (Conditions.length <= 0) return false;
		return	Arrays.stream(Conditions).allMatch(AchievementCondition::isFulfilled);
	}
	
	/**
	 * Get the icon of this achievement
	 * @return
	 */
	public Icon getIcon() {
		return _unlocked ? _iconUnlocked : _iconLocked;
	}
	/**
	 * Determine if this achievement has been unlocked
	 * @return
	 */
	public boolean isUnlocked() {
		return _unlocked;
	}
	
	/**
	 * Set if this achievement is secret
	 * @param secret
	 */
	public void setSecret(boolean secret) {
		_secret = secret;
	}
	/**
	 * Determine if this achievement is secret
	 * @return
	 */
	public boolean isSecret() {
		return _secret;
	}
	
	/**
	 * Get the date when the achievement was unlocked
	 * @return
	 */
	public Date getDateUnlocked() {
		return _dateUnlocked;
	}
	
	/**
	 * Set the grind of this achievement to the provided value.
	 * If it is higher-or-equal to the {@link #MaxGrind}, then unlock the achievement.
	 * @param newGrind
	 */
	public void setGrind(int newGrind) {
		int oldGrind = _grind;
		// The stored grind stays within 0..MaxGrind. With MaxGrind 10, setGrind(15) stores 10 and
		// setGrind(-3) stores 0.
		_grind = Misc.clamp(newGrind, 0, MaxGrind);
		// Achievements without grind never unlock, relock or fire callbacks from grind changes.
		if (MaxGrind <= 0) return;
		
		boolean unlock = _grind >= MaxGrind;
		// setUnlocked fires the callback itself, so each call notifies at most once. Dropping
		// below MaxGrind relocks an unlocked achievement.
		if (unlock != isUnlocked()) //If was UNLOCKING/RELOCKING the achievement...
			setUnlocked(unlock);
		else if (_grind != oldGrind) //If was CHANGING the grind...
			_onChanged.accept(this);
	}
	/**
	 * Add 1 to the grind level of this achievement.
	 * If it is higher-or-equal to the {@link #MaxGrind}, then unlock the achievement.
	 * @see #addGrind(int)
	 */
	public void addGrind() {
		addGrind(1);
	}
	/**
	 * Add an amount to the grind level of this achievement.
	 * If it is higher-or-equal to the {@link #MaxGrind}, then unlock the achievement.
	 * @see #addGrind()
	 */
	public void addGrind(int additionalGrind) {
		// Negative amounts lower the grind; the result is clamped in setGrind.
		setGrind(getGrind()+additionalGrind);
	}
	/**
	 * Get the current grind of this achievement. Note that the achievement is unlocked if the grind is greater-than-or-equal to the {@link #MaxGrind}.
	 * @return
	 */
	public int getGrind() {
		return _grind;
	}
	
	/**
	 * Unlock the achievement.
	 * <br>(Note that this does NOT unlock any of its {@link #Conditions} automatically.)
	 * @see #setUnlocked(boolean)
	 * @see #unlockCondition(String)
	 */
	public void unlock() {
		setUnlocked(true);
	}
	/**
	 * Set the unlocked-status of this achievement.
	 * <br>(Note that this does NOT unlock any of its {@link #Conditions} automatically.)
	 * @see #unlock()
	 * @see #setUnlockedSilent(boolean)
	 * @see #unlockCondition(String)
	 */
	public void setUnlockedSilent(boolean unlocked) {
		// Changes only the flag: no log, no date and no callback, so loading saved state does not
		// trigger a save.
		_unlocked = unlocked;
	}
	/**
	 * Set the unlocked-status of this achievement.
	 * <br>(Note that this does NOT unlock any of its {@link #Conditions} automatically.)
	 * @see #unlock()
	 * @see #unlockCondition(String)
	 */
	public void setUnlocked(boolean unlocked) {
		if (unlocked == _unlocked) return; //No change.
		Log.App.info("Unlocked achievement '"+Name+"'");
		
		setUnlockedSilent(unlocked);
		
		// The date is reset on relocking as well as on unlocking.
		setDateUnlocked(new Date());
		_onChanged.accept(this);
	}
	public void setDateUnlocked(Date dateUnlocked) {
		_dateUnlocked = dateUnlocked;
	}
	
	@Override
	public int compareTo(Achievement o) {
		// The arguments are swapped so that true (unlocked) sorts before false.
		int value = Boolean.compare(o._unlocked, this._unlocked);
		if (value != 0) return value;
		
		return Integer.compare(this.Id, o.Id);
	}
}
