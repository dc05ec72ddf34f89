package com.bellavio.iogame;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * The settings of a game, kept by an {@link ISettingsProvider}.
 * Subclasses add their own values in {@link #rw(IKVRW)}, and in {@link #read(IKVRead)} the ones
 * that are only read.
 */
public class GameSettings {
	/** Updates are looked for at most once in this many milliseconds (a day). */
	private static final long UPDATE_CHECK_INTERVAL = 24L * 60 * 60 * 1000;
	
	private String gameName;
	private ISettingsProvider provider;
	
	private final MyBoolObservable saving = new MyBoolObservable(false);
	/** Saves started and not yet done; only touched on the dispatcher thread that saves. */
	private int runningSaves;
	/** True while the settings are being written. */
	public final BoolObservable Saving = saving.Getter;
	
	/** Gets the errors of {@link #load()} and {@link #save()}. */
	public Consumer<Throwable> ErrorHandler = Throwable::printStackTrace;
	
	/** The name of the language the player picked; empty until one is picked. */
	public String Language = "";
	/** The player's name; never null. */
	public String PlayerName = "";
	public boolean ForceOpenGL;
	/** When updates were last looked for, in milliseconds since 1970. */
	private long lastUpdateCheck;
	
	public GameSettings() { }
	
	/** Names the game, which {@link #getSettingsPath()} needs.
	 * @param version The game's version. */
	public void init(String version, String gameName) {
		this.gameName = Misc.notNull(gameName);
	}
	
	/** Sets the store that {@link #load()} and {@link #save()} use. */
	public void init(ISettingsProvider provider) {
		this.provider = Misc.notNull(provider);
	}
	
	/** The game's folder in the bellavio folder; created if missing. */
	public File getSettingsPath() {
		File path = new File(Misc.getBellavioDir(), gameName);
		path.mkdirs();
		return path;
	}
	
	/** The folder for screenshots in the game's folder; created if missing. */
	public File getScreenshotsPath() {
		File path = new File(getSettingsPath(), "screenshots");
		path.mkdirs();
		return path;
	}
	
	/**
	 * Reads the settings through {@link #read(IKVRead)}, then {@link #rw(IKVRW)}.
	 * If the store cannot be read, the error goes to {@link #ErrorHandler} and every value stays
	 * as it is.
	 */
	public void load() {
		try {
			provider.load(kv -> {
				read(kv);
				rw(new ReadRW(kv));
			});
		} catch (IOException e) {
			ErrorHandler.accept(e);
		}
	}
	
	/**
	 * Writes the settings through {@link #rw(IKVRW)} on a worker thread; {@link #Saving} is true
	 * until that is done. Must be called on a dispatcher thread, where Saving changes and an
	 * error goes to {@link #ErrorHandler}.
	 */
	public void save() {
		if (runningSaves++ == 0) saving.set(true);
		Async.runAsyncWrap(() -> provider.save(this::rw)).await(error -> {
			if (--runningSaves == 0) saving.set(false);
			if (error != null) ErrorHandler.accept(error);
		});
	}
	
	/** Sets and saves the name of the language the player picked. */
	public void setLanguage(String language) {
		Language = language;
		save();
	}
	
	/** Whether a day has passed since updates were last looked for. */
	public boolean shouldCheckForUpdates() {
		return System.currentTimeMillis() - lastUpdateCheck >= UPDATE_CHECK_INTERVAL;
	}
	
	/** Records and saves that updates were looked for now. */
	public void onUpdateChecked() {
		lastUpdateCheck = System.currentTimeMillis();
		save();
	}
	
	/** Reads the values that are only loaded, never saved. Called by {@link #load()} before
	 * {@link #rw(IKVRW)}. */
	protected void read(IKVRead kv) { }
	
	/** Reads (on load) or writes (on save) every saved value: in read mode each call returns the
	 * stored value or the given one, in write mode it stores the given one. */
	protected void rw(IKVRW rw) {
		PlayerName = rw.rwString("PlayerName", PlayerName);
		Language = rw.rwString("Language", Language);
		ForceOpenGL = rw.rwBool("ForceOpenGL", ForceOpenGL);
		lastUpdateCheck = rw.rwLong("LastUpdateCheck", lastUpdateCheck);
	}
	
	/** Read mode over a store: each call returns the stored value, or the given one. */
	private static final class ReadRW implements IKVRW {
		private final IKVRead kv;
		
		ReadRW(IKVRead kv) { this.kv = kv; }
		
		@Override
		public boolean rwBool(String key, boolean value) { return kv.getBool(key, value); }
		
		@Override
		public int rwInt(String key, int value) { return kv.getInt(key, value); }
		
		@Override
		public long rwLong(String key, long value) { return kv.getLong(key, value); }
		
		@Override
		public String rwString(String key, String value) { return kv.getString(key, value); }
		
		@Override
		public <E extends Enum<E>> E rwValueNotNull(String key, E value, E[] values) {
			String name = kv.tryGetString(key);
			for (E candidate: values) {
				if (candidate.name().equals(name)) return candidate;
			}
			return value;
		}
	}
}
