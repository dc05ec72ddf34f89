package com.bellavio.bockwash;

import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Ticker;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.binding.Binding;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.iogame.Game;

/**
 * The game: washes a herd of bocks. Ticks 60 times a second on the Swing event thread.
 */
public class BockWash extends Game<Settings>
{
    public static final int TICKS_PER_SECOND = 60;
    /**
     * The update file's address; the system property bockwash.updateUrl replaces the built-in
     * one, for example with a stand-in on this machine.
     */
    public static final String UPDATE_URL = System.getProperty("bockwash.updateUrl", "https://bockwash.example/update.txt");
    /** The first line of a genuine update file */
    public static final String UPDATE_SIGNATURE = "BockWash update file";

    public static void main(final String[] args)
    {
        new BockWash().start(args);
    }

    public Strings Strings;
    /** True while the settings or the hidden settings are being written */
    public BoolObservable Saving;

    private HiddenSettingsMgr hiddenSettingsMgr;
    private AchievementsMgr achievementsMgr;
    private LeaderboardMgr leaderboardMgr;
    private UserInterface ui;
    private GameState gameState;
    private MediaLib.LoadImportantResult importantResult;

    private Ticker ticker;
    private int ticksSinceRender;
    /** Render every this many ticks */
    private int frameskip = 1;

    @Override
    protected Settings createSettings()
    {
        return new Settings();
    }

    @Override
    protected Dispatcher createDispatcher()
    {
        return EDTDispatcher.initialize();
    }

    @Override
    public String getVersion()
    {
        return "1.9.0";
    }

    @Override
    protected UpdateCheckerInfo getUpdateCheckerInfo()
    {
        return new UpdateCheckerInfo(UPDATE_URL, UPDATE_SIGNATURE);
    }

    @Override
    protected void initialize()
    {
        hiddenSettingsMgr = new HiddenSettingsMgr(Settings.getSettingsPath());
        achievementsMgr = new AchievementsMgr(hiddenSettingsMgr);
        leaderboardMgr = new LeaderboardMgr(hiddenSettingsMgr, Localizer);
        Strings = new Strings(Localizer);

        final MyBoolObservable saving = new MyBoolObservable(false);
        Binding.bind(Settings.Saving, hiddenSettingsMgr.Saving, (a, b) -> saving.set(a || b));
        Saving = saving.Getter;

        ui = new UserInterface(this);
    }

    @Override
    public BoolObservable getWriting()
    {
        return Saving;
    }

    @Override
    protected void addLocalizationPaths(final LocalizationParser parser)
    {
        super.addLocalizationPaths(parser);
        parser.addTextsJSON(new Resource("/res/text/"), "bockwash.json");
    }

    @Override
    protected VTask loadImportantAssetsAsync()
    {
        return Async.runAsyncEnforced(() -> MediaLib.loadImportant()).awaitAndContinue(x -> { importantResult = x; });
    }

    @Override
    protected void onImportantLoaded()
    {
        ui.onImportantLoaded(importantResult);
    }

    @Override
    protected VTask loadAssetsAsync()
    {
        final VTask media = Async.runAsyncEnforced(() -> {
            MediaLib.load(Settings.translucency);
            hiddenSettingsMgr.load();
        }).awaitAndContinue(() -> achievementsMgr.load());
        return Async.awaitAll(super.loadAssetsAsync(), media);
    }

    @Override
    protected void onLoaded()
    {
        ui.onLoaded();
        ui.startUI();
        MediaLib.startMusicThread();
        ticker = new Ticker("Game loop", TICKS_PER_SECOND, this::tick);
        ticker.start();
        super.onLoaded();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (ticker != null)
            ticker.stop();
        killGame();
        MediaLib.stopLoops();
        MediaLib.setMusicActive(false);
    }

    @Override
    protected void onUpdateFound(final String newestVersion, final String otherData)
    {
        ui.onUpdateFound(newestVersion, otherData);
    }

    @Override
    protected void onFatalError(final Throwable exception)
    {
        if (ui != null)
            ui.onError(exception);
    }

    /**
     * One tick of the loop: the game and the screens, rendering every frameskip-th tick. With
     * FPSAuto the loop renders less often while a rendered tick takes longer than a tick lasts,
     * and more often again once it is fast enough.
     */
    private void tick()
    {
        final long start = System.nanoTime();
        final boolean render = ++ticksSinceRender >= (Settings.fpsDynamic ? frameskip : Settings.getFrameskipByIndex(Settings.frameskipIndex));
        if (render)
            ticksSinceRender = 0;

        final GameState state = gameState;
        if (state != null)
            state.tick(render);
        ui.tick(render);

        if (render && Settings.fpsDynamic)
        {
            final long nanosPerTick = 1_000_000_000L / TICKS_PER_SECOND;
            final long took = System.nanoTime() - start;
            if (took > nanosPerTick && frameskip < Settings.getFrameskipByIndex(6))
                frameskip++;
            else if (took < nanosPerTick / 2 && frameskip > 1)
                frameskip--;
        }
    }

    public AchievementsMgr getAchievementsMgr()
    {
        return achievementsMgr;
    }

    public LeaderboardMgr getLeaderboardMgr()
    {
        return leaderboardMgr;
    }

    /** The running game, or null */
    public GameState getGameState()
    {
        return gameState;
    }

    public UserInterface getUI()
    {
        return ui;
    }

    public void newGame(final GameMode mode)
    {
        killGame();
        gameState = new GameState(this, mode);
        gameState.setControls(Settings.control1, Settings.control2);
        gameState.setDrawFPS(Settings.showFPS);
    }

    /** Ends the running game and stops its sounds; may be called from inside its tick. */
    public void killGame()
    {
        if (gameState == null)
            return;
        gameState = null;
        MediaLib.stopLoops();
        MediaLib.setMusicActive(true);
    }

    /** Applies changed options to the running game. */
    public void reloadSettings()
    {
        if (gameState == null)
            return;
        gameState.setControls(Settings.control1, Settings.control2);
        gameState.setDrawFPS(Settings.showFPS);
    }

    /** A number of ticks as a clock, m:ss */
    public String makeTime(final int ticks)
    {
        final int seconds = ticks / TICKS_PER_SECOND;
        return seconds / 60 + ":" + fill2Digits(seconds % 60);
    }

    /** The particle setting's share of n */
    public int getNumParticles(final int n)
    {
        return Math.round(n * Settings.particles / 100f);
    }

    /** The indexes, spread evenly over 0..n-1, of the particles the particle setting lets show */
    public int[] prepareParticles(final int n)
    {
        final int[] indexes = new int[getNumParticles(n)];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = i * n / indexes.length;
        return indexes;
    }

    /** A volume of 0..100 as 0..1 */
    public static float volFloat(final int volume)
    {
        return volume / 100f;
    }

    /** Moves value towards target by at most step. */
    public static double convergeTo(final double value, final double target, final double step)
    {
        if (value < target)
            return Math.min(value + step, target);
        return Math.max(value - step, target);
    }

    public static String fill2Digits(final int value)
    {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
