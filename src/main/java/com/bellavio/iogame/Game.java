package com.bellavio.iogame;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.JVMKeeper;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSourceBase;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.VTaskSource;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.awt.ImageCollection;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.game.UpdateChecker;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.iogame.assets.IAsset;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.ImageIcon;

/**
 * The abstract class for the Main class of a packaged game.
 */
public abstract class Game<S extends GameSettings> {
	private List<IAsset> assets = new ArrayList<>();
	
	private boolean developer;
	
	private boolean errorAfterStoppedReported = false;
	
	/** Held in while this game is running, so the JVM doesn't shut down.
	 *  @see JVMKeeper */
	private IDisposable jvmKeepalive;
	/** Represents the running load sequence.
	 * @see #start(String[]) */
	private VTask lastLoader;
	private VTask shutDowner;
	private Task<UpdateChecker.Result> updateCheckerTask;
	
	/** Represents settings + settings operations like saving, loading, pausing whether it can be saved */
	public final S Settings = createSettings();
	
	private ISettingsProvider _settingsProvider;
	
	private final Object logLock = new Object();
	
	/** Handles texts in different languages */
	public final Localizer Localizer;
	
	private final VTaskSource shutdownStarted = new VTaskSource();
	/** Task which is completed when the shutdown process has begun.
	 * (Not necessarily done.) */
	public final VTask ShutdownStarted = shutdownStarted.getTask();
	
	private final VTaskSource shutdownDone = new VTaskSource();
	/** Task which is completed when the shutdown process is complete. */
	public final VTask ShutdownDone = shutdownDone.getTask();
	
	private final LinkedList<Runnable> _runOnShutdown = new LinkedList<>();
	
	protected Game() {
		this(new Localizer("english"));
	}
	
	/**
	 * Initializes the <code>Game</code> and its settings.
	 */
	protected Game(Localizer localizer) {
		// Callbacks are copied and the list cleared before running, so a callback that registers
		// or removes another does not disturb this loop.
		ShutdownStarted.await(() -> {
			Runnable[] callbacks = _runOnShutdown.toArray(new Runnable[_runOnShutdown.size()]);
			_runOnShutdown.clear();
			for (Runnable callback: callbacks) { callback.run(); }
		});
		
		Localizer = localizer;
		
		Misc.setSystemOutToUtf8(true);
		
		try {
			// The first init supplies version and name, which getSettingsPath needs; the provider
			// can only be created after that.
			Settings.init(getVersion(), getName());
			_settingsProvider = createSettingsProvider(Settings.getSettingsPath());
			Settings.init(_settingsProvider);
		} catch (IOException e) {
			throw new WrapException(e);
		}
	}
	
	/** Gets the settings provider holding the game settings, 
	 * or null if it is not initialized at the moment. */
	public ISettingsProvider getSettingsProvider() {
		return _settingsProvider;
	}
	
	protected ISettingsProvider createSettingsProvider(File gameFolder) throws IOException {
		return new PropDBSettingsProvider(gameFolder);
	}
	
	private volatile boolean stopped = false;
	/** Tells whether this game has stopped.
	 * A new game must be created if so.
	 * This is set to true in {@link #shutDown()} */
	public boolean isStopped() { return stopped; }
	
	/**
	 * Starts running the game.
	 * @param args Command line arguments.
	 * @see #isDevmode()
	 */
	public Dispatcher start(String[] args) {
		// Parsed before dispatching so isDevmode is already correct inside doStart.
		parseArguments(Arrays.asList(args));
		
		Dispatcher dispatcher = createDispatcher();
		dispatcher.dispatch(this::doStart);
		return dispatcher;
	}
	
	/**
	 * Starts running the game directly in this thread. The <code>main</code> method can use it like this:
	 * <code><pre>
	 *     public static void main(String[] args) {
	 *         new Main().startDirectly(args);
	 *     }
	 * </pre></code>
	 * 
	 * @param args Command line arguments.
	 * @see #isDevmode()
	 * 
	 * @throws RuntimeException If this game must be launched in a GUI environment, but it is started in a headless environment.
	 */
	public void startDirectly(String[] args) {
		parseArguments(Arrays.asList(args));
		
		doStart();
	}
	
	/**
	 * Whether to call MiscAWT.setSystemLookAndFeel() when started on the EDT.
	 */
	protected boolean useLFAndAA() { return true; }
	
	/**
	 * Whether {@link #Settings} have to be loaded directly, before the UI is started up.
	 * This might cause lag because it happens on the dispatcher thread.
	 * @see #onSettingsLoaded()
	 */
	protected boolean mustLoadSettingsFirst() { return false; }
	
	private void doStart() {
		// Runs on the dispatcher thread, so this is the dispatcher from start or the caller's
		// thread for startDirectly.
		Dispatcher dispatcher = Dispatcher.getForCurrentThread();
		
		// load the settings synchronously if required
		boolean mustLoadSettingsFirst = mustLoadSettingsFirst();
		// Blocks the dispatcher thread until the settings are read.
		if (mustLoadSettingsFirst) {
			initSettings();
			Settings.load();
			// A load error has already shut the game down through onError.
			if (stopped) return;
			onSettingsLoaded();
		}
		
		ArrayList<IDisposable> keepAlives = new ArrayList<>();
		
		if (dispatcher instanceof EDTDispatcher) {
			if (GraphicsEnvironment.isHeadless()) {
				throw new RuntimeException("Cannot launch in a headless environment");
			}
			
			if (useLFAndAA()) {
				MiscAWT.setSystemLookAndFeel();
			}
			
			keepAlives.add(MiscAWT.createEDTKeepalive());
		}
		// Errors thrown before this line are not routed to onError.
		dispatcher.setMainUnhandledExceptionHandler(this::onError);

		keepAlives.add(JVMKeeper.createThread());
		keepAlives.add(dispatcher.createKeepAliveToken());
		// Everything collected here is released together once shutdown has finished.
		keepAlives.trimToSize();
		// this will release everything when the game is finished
		jvmKeepalive = () -> keepAlives.forEach(IDisposable::dispose);
		
		// if we didn't load them up there,
		if (!mustLoadSettingsFirst) {
			// Settings must be initialized before initialize runs, whichever path loaded them.
			initSettings();
		}
		
		initialize();
		
		postInitialize();
		
		List<Supplier<VTask>> loadOrder = new ArrayList<>();
		
		// load stuff
		if (!mustLoadSettingsFirst) loadOrder.add(() -> VTask.runAsync(Settings::load).awaitAndContinue(this::onSettingsLoaded));
		
		if (shouldLoadLocalizations()) loadOrder.add(() -> loadLocalizationsAsync().awaitAndContinue(this::onLocalizationsLoaded));
		
		loadOrder.add(() -> loadImportantAssetsAsync().awaitAndContinue(this::onImportantLoaded));
		
		loadOrder.add(() -> loadAssetsAsync().awaitAndContinue(this::onLoaded));
		
		lastLoader = Async.forEach(loadOrder, Supplier::get);
		// Cleared on completion so onStop only cancels a loader that is still running.
		lastLoader.await(() -> lastLoader = null);
	}
	
	protected boolean skipLoadMedia() { return false; }
	
	/** Tells whether localizations should be loaded on startup. */
	protected boolean shouldLoadLocalizations() { return true; }
	
	protected void initSettings() {
		Settings.ErrorHandler = this::onError;
	}
	
	protected void initialize() { }
	protected void postInitialize() { }

	/** Called after {@link GameSettings} is added and loaded and some base stuff is done. */
	protected void onSettingsLoaded() {
		MiscAWT.setOpenGL(Settings.ForceOpenGL);
		if (shouldCheckForUpdates()) {
			UpdateCheckerInfo checkerInfo = getUpdateCheckerInfo();
			// Starts after the settings load because shouldCheckForUpdates reads Settings.
			if (checkerInfo != null) updateCheckerTask = UpdateChecker.checkForUpdatesAsync(checkerInfo.Url, checkerInfo.Signature, getVersion());
		}
	}
	
	/** @see Game#getUpdateCheckerInfo() */
	public static final class UpdateCheckerInfo {
		public final String Url;
		public final String Signature;
		
		public UpdateCheckerInfo(String url, String signature) {
			this.Url = Misc.notNull(url);
			this.Signature = Misc.notNull(signature);
		}
	}
	
	/** Loads all localizations, basically asynchronously. */
	protected VTask loadLocalizationsAsync() {
		LocalizationParser localizationParser = new LocalizationParser(Localizer);
		addLocalizationPaths(localizationParser);
		return localizationParser.loadTextsAsync().awaitAndContinue(WrapException::throwIfNotNull);
	}
	
	/** Adds all localization folders and files to the parser. */
	protected void addLocalizationPaths(LocalizationParser parser) {
		parser.addTextsJSON(new Resource("/res/ioengine/text/"), "languages_base.json");
		// Setting assets to null makes later addAsset calls throw; this runs only once, since a
		// second call would iterate null.
		List<IAsset> allAssets = assets;
		assets = null;
		for (IAsset asset: allAssets) { asset.addLocalizationPaths(parser); }
	}
	
	protected void onLocalizationsLoaded() {
		// check if we have settings language set
		String languageName = Settings.Language;
		// An empty, unset or unknown language name falls back to the system language.
		Language language = Misc.isNullOrEmpty(languageName) ? null : Localizer.tryGetLanguage(languageName);
		if (language == null) Localizer.setDefaultLanguageBySystemLanguage();
		else Localizer.setDefaultLanguage(language);
	}
	
	public void setLanguage(Language language) {
		// Reference comparison: picking the current language again neither changes nor saves
		// anything.
		if (language == Localizer.DefaultLanguage.get()) return;
		Localizer.setDefaultLanguage(language);
		Settings.setLanguage(language.Name);
	}
	
	/** Loads assets for the setup interface from the disk - asynchronously. */
	protected VTask loadImportantAssetsAsync() { return VTask.COMPLETED_TASK; }
	
	/** Called when the important assets have been loaded. */
	protected void onImportantLoaded() { }
	
	/** Loads all assets for the game from the disk - asynchronously. */
	protected VTask loadAssetsAsync() {
		if (skipLoadMedia()) return VTask.COMPLETED_TASK;
		
		return Async.runAsyncEnforced(() -> new ImageCollection(MiscImg.loadImage("/res/ioengine/images/flags.png"), 1, 2).Images)
				.awaitAndContinue(this::onFlagsLoaded);
	}
	
	/** Called when all assets for the game loaded from the disk. */
	protected void onLoaded() {
		startExaminingUpdateChecker();
	}
	
	/** Creates the dispatcher representing the UI thread. */
	protected abstract Dispatcher createDispatcher();
	
	protected void onFlagsLoaded(BufferedImage[] flags) {
		ImageIcon[] flagIcons = new ImageIcon[flags.length];
		for (int i = 0; i < flags.length; i++) { flagIcons[i] = new ImageIcon(flags[i]); }
		
		for (Language language: Localizer) {
			// add flagIcon to languages
			Integer idInteger = language.getProperty("flagID", null);
			if (idInteger == null) continue;
			int id = idInteger;
			if (id >= 0 && id < flagIcons.length) {
				language.setProperty("flagIcon", flagIcons[id]);
				language.setProperty("flagImg", flags[id]);
			} else {
				Log.Developer.error("Language '" + language.Name + "' has an invalid flag ID (" + id + ")");
			}
		}
	}
	
	/**
	 * Returns the version number.
	 */
	public abstract String getVersion();
	
	/** Gets whatever Update checker needs {@link UpdateCheckerInfo}, or {@code null} if update checker should not be started.
	 * @return The information the update checker uses, or {@code null}. */
	protected UpdateCheckerInfo getUpdateCheckerInfo() { return null; }
	
	/** Override this to provide your own localizer implementation. */
	protected Localizer createLocalizer() {
		return new Localizer();
	}
	
	/** Imports command line arguments. */
	protected void parseArguments(List<String> cmd) {
		if (cmd.contains("-developer") || cmd.contains("-dev")) { developer = true; }
	}
	
	private void startExaminingUpdateChecker() {
		// show "There is an update" toggle when we already have the results.
		if (updateCheckerTask != null) updateCheckerTask.await(result -> {
			updateCheckerTask = null;
			Settings.onUpdateChecked();
			
			if (result.Successful && result.HasNewVersion) {
				onUpdateFound(result.Version, result.OtherData);
			}
		});
	}
	
	/** Called when a more recent version of the game has been found. */
	protected abstract void onUpdateFound(String newestVersion, String otherData);
	
	/**
	 * Returns whether this is a development version of the application or not.
	 * 
	 * @return <b>true</b> if the developer parameter is present among the command line arguments.
	 */
	public boolean isDevmode() { return developer; }
	
	/** Should create {@link #Settings}. */
	protected S createSettings() {
		// Called from Game's field initializer before any subclass field is set, so overrides
		// cannot use their own fields; a subclass whose S is not GameSettings must override this.
		return (S)new GameSettings();
	}
	
	/**
	 * Gets the correct name for the error log file.
	 *
	 * @return Path where the error file should be.
	 */
	protected File getErrorFile() {
		// Settings is still null while its field initializer runs; the log then goes to the
		// working directory, named after the game.
		if (Settings != null) return new File(Settings.getSettingsPath(), "errorlog.txt");
		return new File(getName() + "_errorlog.txt");
	}
	
	/**
	 * Appends an exception's stacktrace to the error file.
	 *
	 * @param ex Exception whose stacktrace to be added to the error file.
	 */
	public void addToErrorLog(Throwable ex) {
		try {
			// only one thread writes to the file at a time
			synchronized (logLock) {
				// Build the error message.
				try (StringWriter sw = new StringWriter()) {
					try (PrintWriter pw = new PrintWriter(sw)) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						pw.println(sdf.format(new Date()));
						pw.println(getName() + " " + getVersion());
						ex.printStackTrace(pw);
						pw.println();
						pw.println();
					}
						
					// Write it.
					Files.write(getErrorFile().toPath(), sw.toString().getBytes(StandardCharsets.UTF_8), 
							StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
				}
			}
		} catch (IOException e) {
			// nothing else can be done if writing the log fails
			e.printStackTrace();
		}
	}
	
	/** 
	 * @param ex The exception that crashed the game.
	 */
	public void onError(Throwable ex) {
		try {
			// After stopping, only the first further error is logged, and every later one is
			// dropped.
			if (stopped) {
				if (errorAfterStoppedReported) return;
				
				errorAfterStoppedReported = true;
				
				ex.printStackTrace();
				Log.App.fatal("Another error occured. No more errors are being reported now.");
				addToErrorLog(ex);
				return;
			}
			
			Log.App.fatal("Error occured: " + ex);
			ex.printStackTrace();
			addToErrorLog(ex);
			
			// The game is marked stopped before onFatalError runs, so errors it raises take the
			// stopped branch.
			shutDown();
			onFatalError(ex);
		} catch (Throwable r) {
			System.out.println("Error while processing onError? :(");
			r.printStackTrace();
			Log.App.fatalFull("Error while processing onError? :(", r);
		}
	}
	
	public final void shutDown() {
		// Repeated calls return here; stopped is set before onStop so isStopped is already true
		// there.
		if (isShuttingDown()) {
			return;
		}
		stopped = true;

		Log.App.info("Game stopped!");

		onStop();
		// The finally block still schedules completion and the keepalive release if a shutdown
		// callback throws.
		try { shutdownStarted.setFulfilled(); }
		finally { 
			shutDowner = doShutDownAsync();
			shutDowner.await(shutdownDone::setFulfilled);
			// The JVM is kept alive until doShutDownAsync completes, so pending settings saves can
			// finish. There is no keepalive yet when the settings that load first fail.
			if (jvmKeepalive != null) shutDowner.await(jvmKeepalive::dispose);
			
			// and stop examining update after we're done
			if (updateCheckerTask != null) {
				if (updateCheckerTask.isRunning()) updateCheckerTask.cancel();
				updateCheckerTask = null;
			}
		}
	}
	
	/** Observable which, if true, means we are writing to the disk currently
	 * and should wait until it's possible to exit. */
	public BoolObservable getWriting() { return Settings.Saving; }
	
	public boolean isShuttingDown() {
		return shutDowner != null || stopped;
	}
	
	/** Creates the task which finishes once the game may exit.
	 * By default this waits for the settings to finish saving.
	 * @see ISettingsProvider **/
	protected VTask doShutDownAsync() {
		BoolObservable savingObservable = getWriting();
		// Nothing is being saved, so shutdown can finish at once.
		if (!savingObservable.get()) return VTask.COMPLETED_TASK;
		VTaskSource taskSource = new VTaskSource(TaskSourceBase.CANNOT_CANCEL);
		// Completes once Saving turns false; the task cannot be cancelled.
		IDisposable awaiting = savingObservable.await(x -> !x, () -> taskSource.setFulfilled());
		taskSource.CancelHandler = () -> awaiting.dispose();
		return taskSource.getTask();
	}

	/**
	 * Method that gets executed when the game stops.
	 */
	protected void onStop() {
		if (lastLoader != null && lastLoader.isRunning()) {
			try {
				lastLoader.cancel();
				lastLoader = null;
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				addToErrorLog(e);
			}
		}
	}
	
	/**
	 * Method that gets called when the game gets stopped by an uncaught exception.
	 * 
	 * @param exception Thrown exception that crashed the game.
	 */
	protected abstract void onFatalError(Throwable exception);
	
	public String getName() { return getClass().getSimpleName(); }
	
	public String getFullName() { return getName() + " " + getVersion(); }
	

	/**
	 * Determines if we do an update check.
	 * 
	 * @return True to check for updates using {@link UpdateChecker}, false to not.
	 */
	protected boolean shouldCheckForUpdates() {
		return Settings.shouldCheckForUpdates();
	}
	
	/** Adds an asset that will be loaded. */
	public void addAsset(IAsset asset) {
		// assets becomes null once localization paths are added, so assets must be added before
		// then.
		if (assets == null) {
			throw new IllegalStateException("Cannot load assets now");
		} else {
			assets.add(asset);
		}
	}
	
	/** Do something on shutdown. If the shutdown has already started, the callback is run immediately.
	 * Callbacks will be called in the order they are added. */
	public IDisposable registerOnShutdown(Runnable runner) {
		// Once shutdown has started, the callback runs synchronously here and there is nothing to
		// unregister.
		if (ShutdownStarted.isCompleted()) {
			runner.run();
			return IDisposable.DO_NOTHING;
		} else {
			_runOnShutdown.add(runner);
			// remove takes out only the first matching entry if the same runnable was added twice.
			return () -> _runOnShutdown.remove(runner);
		}
	}
}
