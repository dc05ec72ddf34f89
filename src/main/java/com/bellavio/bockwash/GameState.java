/*
 * Runs one round of the washing game on a map of entities. The constructor builds the fixed
 * entities from the GameMode: Zhicklz, Schlauchstatus and BigBock, plus either ZenLogic or one or
 * two Muemmel players. Each doTick then advances the timers, spawns Vogel and Bockl entities,
 * counts ticks toward the limit and, once the closing fade completes, hands the score to the UI.
 * Entities call back into onBockWashed, getPoints, onHatHit, giveWasserschlauch and onBockDespawn,
 * which update the counters that renderScore draws. Input is latched per control scheme in two key
 * arrays, and donePrepareNowPlz must run before any Vogel can spawn.
 */
package com.bellavio.bockwash;

import com.bellavio.bockwash.entities.BigBock;
import com.bellavio.bockwash.entities.Bockl;
import com.bellavio.bockwash.entities.Entity;
import com.bellavio.bockwash.entities.Muemmel;
import com.bellavio.bockwash.entities.Particle;
import com.bellavio.bockwash.entities.Schlauchstatus;
import com.bellavio.bockwash.entities.UIText;
import com.bellavio.bockwash.entities.Vogel;
import com.bellavio.bockwash.entities.ZenLogic;
import com.bellavio.bockwash.entities.Zhicklz;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.io2d.awt.BaseAWTMap;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GameState extends BaseAWTMap<Entity, GameState>
{
    private static final Color PAUSEBG = new Color(240, 240, 240, 100);
    private static final Color PAUSED = new Color(150, 0, 0);
    private static final Color COLOR_REMAINING = new Color(200, 20, 20);
    private static final Color COLOR_INTERESTING = new Color(200, 200, 20);
    private static final Color COLOR_MODE = new Color(20, 20, 100);
    /**
     * Length of the black fade in ticks: fade counts 60 down to 0 at the start and 0 up to 60
     * after game over, and that full count is what triggers the game-over report.
     */
    private static final int FADE_TIME = 60;

    /**
     * Orders entities by ascending getOrder; doTick applies it to render layer 1 on every tick.
     */
    public static final Comparator<Entity> ZOrderSortFurthestFirst = Comparator.comparingDouble(Entity::getOrder);
    /**
     * Logical key indices 0 to 5; getRealKey shifts them by six per control scheme, so KEY_RIGHT +
     * 1 is the stride.
     */
    public static final int KEY_SHOOT = 0;
    public static final int KEY_SHOOT_SCHLAUCH = 1;
    public static final int KEY_UP = 2;
    public static final int KEY_DOWN = 3;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 5;

    public final BockWash Game;
    public final GameMode GameMode;

    private final List<Entity> entities = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    private final Vector2D wpos_mousePos = new Vector2D();

    /**
     * 18 slots give room for three control schemes of six keys each. keys holds unconsumed
     * presses; keys2 marks keys currently held, so one hold yields only one press.
     */
    private final boolean[] keys = new boolean[18];
    private final boolean[] keys2 = new boolean[keys.length];

    private final Zhicklz zhicklz;
    private final Schlauchstatus schlauchStatus;
    private final BigBock bigBock;
    private final Muemmel muemmel1;
    private final Muemmel muemmel2;

    /**
     * While true, no Vogel spawns; donePrepareNowPlz clears it.
     */
    private boolean prepareTime;
    private boolean gameOver;
    private boolean drawFPS;
    /**
     * When true, doTick returns at once, so timers, spawning and the alarm volume all freeze.
     */
    private boolean _afg;
    private boolean cheated;

    private int nextVogel;
    private int nextBock;
    /**
     * Number of Bockl currently alive: raised on spawn, lowered by onBockDespawn, and capped by
     * maxBockls.
     */
    private int screenBocklz;
    /**
     * Washes still needed in Herde mode; it reaches 0 after maxUngewaschen washes and then ends
     * the game.
     */
    private int alleUngewaschen;
    /**
     * Herde spawn budget: each Bockl spawned in Herde mode uses one, and no more spawn at 0.
     */
    private int restUngewaschen;

    //general
    private int wasserschlauch;

    private int maxWasserschlauch;
    private int bocklzGewaschen;
    private int maxUngewaschen;

    //fading
    private int fade;

    //hatshot
    private int hatStreak;
    private int maxHatStreak;

    //schlauch
    private int schlauchStreak;
    /**
     * Tick count after which the next Vogel carries a Schlauch; each such Vogel pushes it one
     * interval further.
     */
    private int _nextVogelWithSchlauchAt;

    /**
     * Countdown lowered once per tick by doTick and raised by each getPFIn call.
     */
    private int nextPF;

    //mode, max bocks
    private int maxBockls;

    //ticks and tick limit
    private int ticksTaken;
    private int tickLimit;

    //points
    private int points;

    /**
     * In Coop mode the hose loses one unit every wsCoopDecay ticks, with wsCoopDecayNext as the
     * running countdown.
     */
    private int wsCoopDecayNext;
    private int wsCoopDecay;

    private String gameName;

    private boolean _withrender;

    private static final Color PUNKTE = new Color(200, 200, 50);
    private static final Color PUNKTE2 = new Color(180, 220, 25);
    private static final Color PUNKTE3 = new Color(0, 220, 0);

    /**
     * The fixed entities are created and spawned before the difficulty tables are read. In Coop,
     * muemmel2 is set up before muemmel1. Zen mode leaves both players null, so every use of them
     * checks for null.
     */
    public GameState(BockWash game, GameMode mode)
    {
        Game = game;
        GameMode = mode;

        // Rebuilds gameName whenever the localization changes, so the HUD title follows the
        // language.
        Game.Strings.OnLocalizationChanged = this::buildStrings;

        Interpolate = false;

        fade = FADE_TIME;

        zhicklz = createObj(Zhicklz.class);
        zhicklz.spawn();

        schlauchStatus = createObj(Schlauchstatus.class);
        schlauchStatus.spawn();

        bigBock = createObj(BigBock.class);
        bigBock.spawn();

        MediaLib.setMusicActive(!isZen());

        if (isZen())
        {
            ZenLogic zen = createObj(ZenLogic.class);
            zen.spawn();

            muemmel1 = null;
            muemmel2 = null;
        }
        else
        {
            if (GameMode.Coop)
            {
                muemmel2 = createObj(Muemmel.class);
                muemmel2.setup(bigBock, true);

                if (GameMode.Training)
                    muemmel2.setAimLine(true);

                muemmel2.spawn();
            }
            else
                muemmel2 = null;

            muemmel1 = createObj(Muemmel.class);
            muemmel1.setup(bigBock, false);

            if (GameMode.Training)
                muemmel1.setAimLine(true);

            muemmel1.spawn();
        }

        prepareTime = true;
        maxWasserschlauch = 120;

        ticksTaken = 0;
        // Converts the difficulty's offset in seconds into ticks, rounded. For example, 2.5 s at
        // 60 ticks per second gives 150.
        _nextVogelWithSchlauchAt = (int) Math.round(mode.Difficulty.SchlauchOffsetSec * BockWash.TICKS_PER_SECOND);
        hatStreak = 0;
        maxHatStreak = 0;
        bocklzGewaschen = 0;
        gameOver = false;
        cheated = false;
        wsCoopDecay = 25;

        // tickLimit is set here only when the mode has no enforced duration; otherwise it keeps
        // its default of 0 at this point.
        if (GameMode.Mode.EnforcedDuration == null)
        {
            switch (GameMode.Duration)
            {
                case SHORT:
                    tickLimit = 7200;
                    break;
                case MEDIUM:
                    tickLimit = 18000;
                    break;
                case LONG:
                    tickLimit = 36000;
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        // Difficulty sets the on-screen cap, the Herde target and the hose capacity. For example,
        // EASY allows 5 Bockls, requires 20 washes and gives 150 hose units.
        switch (mode.Difficulty)
        {
            case EASY:
                maxBockls = 5;
                maxUngewaschen = 20;
                maxWasserschlauch = 150;
                break;
            case MEDIUM:
                maxBockls = 7;
                maxUngewaschen = 50;
                maxWasserschlauch = 120;
                break;
            case HARD:
                maxBockls = 10;
                maxUngewaschen = 100;
                maxWasserschlauch = 60;
                break;
            default:
                throw new RuntimeException();
        }

        // The compound assignment truncates back to int, so Coop halves capacity: 150 becomes 75,
        // 120 becomes 60 and 60 becomes 30.
        if (GameMode.Coop)
            maxWasserschlauch *= 0.5D;

        // Zen and Hatshot always allow 10 Bockls on screen, whatever the difficulty.
        if (isZen() || isHatshot())
            maxBockls = 10;

        // Both counters start equal: one limits spawning and the other counts washes.
        restUngewaschen = maxUngewaschen;
        alleUngewaschen = maxUngewaschen;

        reinit();
    }

    @Override
    public int getNumLayers()
    {
        // Eight render layers; doTick re-sorts layer 1 each tick for depth.
        return 8;
    }

    @Override
    public void setScale(double scale)
    {
        super.setScale(scale);

        // Propagates the new scale so every object can adapt its screen-dependent state.
        for (Entity obj : Objects)
            obj.onScreenResize(scale);
    }

    /**
     * Composes the HUD title from the translated mode name. Herde and Zen append the difficulty,
     * Salon and Hatshot append the duration, then Coop, Hardcore and Training suffixes follow.
     * When the mode enforces its own duration, dur stays an empty key.
     */
    private void buildStrings()
    {
        String dur = "";

        if (GameMode.Mode.EnforcedDuration == null)
        {
            switch (GameMode.Duration)
            {
                case SHORT:
                    dur = "_Mode_short";
                    break;
                case MEDIUM:
                    dur = "_Mode_medium";
                    break;
                case LONG:
                    dur = "_Mode_long";
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        dur = Game.Localizer.translate(dur);

        String diff = "";

        switch (GameMode.Difficulty)
        {
            case EASY:
                diff = "_Mode_easy";
                break;
            case MEDIUM:
                diff = "_Mode_normal";
                break;
            case HARD:
                diff = "_Mode_hard";
                break;
            default:
                throw new RuntimeException();
        }

        diff = Game.Localizer.translate(diff);

        switch (GameMode.Mode)
        {
            case HERDE:
                gameName = Game.Localizer.translate("_Mode_Herde") + " (" + diff + ")";
                break;
            case SALON:
                gameName = Game.Localizer.translate("_Mode_Salon") + " (" + dur + ")";
                break;
            case ZEN:
                gameName = Game.Localizer.translate("_Mode_Zen") + " (" + diff + ")";
                break;
            case HATSHOT:
                gameName = Game.Localizer.translate("_Mode_Styleberatung") + " (" + dur + ")";
                break;
            default:
                throw new RuntimeException();
        }

        if (GameMode.Coop)
            gameName += " " + Game.Localizer.translate("_Mode_Coop");

        if (GameMode.Hardcore)
            gameName += " " + Game.Localizer.translate("_Mode_Hardcore");

        if (GameMode.Training)
            gameName += " " + Game.Localizer.translate("_Mode_Training");
    }

    public void reinit()
    {
        buildStrings();
    }

    /**
     * Assigns control schemes only when both players exist; in single-player and Zen games nothing
     * changes.
     */
    public void setControls(Settings.Control c1, Settings.Control c2)
    {
        if (muemmel1 != null && muemmel2 != null)
        {
            muemmel1.setControls(c1);
            muemmel2.setControls(c2);
        }
    }

    @Override
    protected void onObjCreated(Entity obj)
    {
        super.onObjCreated(obj);

        // Particles go to their own list, so the entity queries below never iterate over them.
        if (obj instanceof Particle)
            particles.add((Particle) obj);
        else
            entities.add(obj);
    }

    /**
     * Runs one tick without rendering while prepareTime is still true, then lifts the spawn block
     * for later ticks.
     */
    public void donePrepareNowPlz()
    {
        tick(false);
        prepareTime = false;
    }

    /**
     * Maps a meadow point, with X in 0..950 and Y in 0..500, onto the screen and returns a scale
     * growing with Y. For example, (0,0) gives X 550, Y about 548.5 and scale 0.6; (0,500) gives X
     * 250, Y 700 and scale 1.1; X 950 maps to screen X 1200 at either depth.
     */
    public double makeSidePosByWiesenPos(Vector2D wiese, Vector2D put)
    {
        double yWeight = wiese.Y / 500.0D;
        double xWeight = wiese.X / 950.0D;

        put.X = 250.0D + (1.0D - yWeight) * (1400.0D - 1100.0D) + xWeight * (950.0D - (1.0D - yWeight) * (1400.0D - 1100.0D));
        put.Y = 700.0D - (500.0D - wiese.Y) / 3.3D;
        return 0.6D + yWeight * 0.5D;
    }

    public boolean isKey(int key, Settings.Control controls)
    {
        // With no scheme given, a press on any control scheme counts.
        if (controls == null)
        {
            for (Settings.Control c : Settings.Control.Values)
            {
                if (keys[getRealKey(key, c)])
                    return true;
            }

            return false;
        }

        return keys[getRealKey(key, controls)];
    }

    /**
     * Clears only the pending press; keys2 stays set, so a held key is not re-latched until
     * unsetKey reports its release.
     */
    public void usedKey(int key, Settings.Control controls)
    {
        if (controls == null)
        {
            for (Settings.Control c : Settings.Control.Values)
                keys[getRealKey(key, c)] = false;

            return;
        }

        key = getRealKey(key, controls);

        keys[key] = false;
    }

    private static int getRealKey(int key, Settings.Control controls)
    {
        // For example, KEY_LEFT (4) on the scheme with ordinal 2 maps to slot 4 + 2*6 = 16.
        return key + controls.ordinal() * (KEY_RIGHT + 1);
    }

    public void resetKeys()
    {
        Arrays.fill(keys, false);
        Arrays.fill(keys2, false);
    }

    public void unsetKey(int key, Settings.Control controls)
    {
        key = getRealKey(key, controls);
        keys[key] = false;
        keys2[key] = false;
    }

    /**
     * Latches a press only on the first call of a hold; repeats while keys2 is set are ignored.
     */
    public void setKey(int key, Settings.Control controls)
    {
        key = getRealKey(key, controls);

        if (!keys2[key])
        {
            keys[key] = true;
            keys2[key] = true;
        }
    }

    @Override
    public void renderPreObjs(Graphics2D g)
    {
        g.drawImage(MediaLib.Img.background, 0, 0, null);
        super.renderPreObjs(g);
    }

    @Override
    public void render(Graphics2D g)
    {
        // Draw order matters: scene, then FPS, score and pause veil, with the fade overlay last so
        // it darkens everything. The rectangles overlap the 1200x700 area by one pixel on each
        // side.
        super.render(g);
        g.setColor(Color.BLACK);

        if (drawFPS)
        {
            g.setFont(MediaLib.Fonts.Debug);
            g.drawString(_renderTransform.Fps + " fps / " + _renderTransform.ms_Render + " (+" + ms_Tick + ")" + " ms", 1, 694);
        }

        renderScore(g);

        if (paused)
        {
            g.setColor(PAUSEBG);
            g.fillRect(-1, -1, 1202, 702);
            g.setColor(PAUSED);
            g.setFont(MediaLib.Fonts.Paused);
            MiscAWT.drawShadowedCenteredString(Game.Strings.TxtPause, 0, 0, 1200, 700, g);
        }

        if (fade > 0)
        {
            // Alpha scales with fade; for example, fade 30 gives (int)(255*30/60) = 127.
            g.setColor(new Color(0, 0, 0, (int) (255.0D * fade / FADE_TIME)));
            g.fillRect(-1, -1, 1202, 702);
        }
    }

    /**
     * Each value is drawn twice: black, offset one pixel down and right, as a shadow, then in
     * colour. Right alignment comes from subtracting the string width from x 320.
     */
    private void renderScore(Graphics2D g)
    {
        if (isZen())
            return;

        g.setFont(MediaLib.Fonts.UI);
        g.setColor(Color.BLACK);
        g.drawString(gameName, 101, 51);
        g.setColor(COLOR_MODE);
        g.drawString(gameName, 100, 50);
        g.setColor(Color.BLACK);
        g.drawString(Game.Strings.TxtPoints, 100, 120);
        String s = points + "";
        FontMetrics fm = g.getFontMetrics();
        int l = fm.stringWidth(s);
        g.drawString(s, 321 - l, 121);
        g.setColor(COLOR_INTERESTING);
        g.drawString(s, 320 - l, 120);

        switch (GameMode.Mode)
        {
            case HERDE:
                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtTime, 100, 170);
                s = Game.makeTime(ticksTaken);
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 171);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 170);

                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtWashed, 100, 200);
                s = bocklzGewaschen + " / " + maxUngewaschen;
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 201);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 200);
                break;
            case SALON:
                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtTimeRemaining, 100, 170);
                // Salon and Hatshot count down toward tickLimit; Herde and Zen show elapsed time
                // instead.
                s = Game.makeTime(tickLimit - ticksTaken);
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 171);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 170);

                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtWashed, 100, 200);
                s = bocklzGewaschen + "";
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 201);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 200);
                break;
            case ZEN:
                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtTime, 100, 170);
                s = Game.makeTime(ticksTaken);
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 171);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 170);

                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtWashed, 100, 200);
                s = bocklzGewaschen + "";
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 201);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 200);
                break;
            case HATSHOT:
                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtTimeRemaining, 100, 170);
                s = Game.makeTime(tickLimit - ticksTaken);
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 171);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 170);

                g.setColor(Color.BLACK);
                g.drawString(Game.Strings.TxtStreak, 100, 200);
                s = hatStreak + " (" + maxHatStreak + " max)";
                l = fm.stringWidth(s);
                g.drawString(s, 321 - l, 201);
                g.setColor(COLOR_REMAINING);
                g.drawString(s, 320 - l, 200);
                break;
        }
    }

    public void tick(boolean withrender)
    {
        // Stores the render flag, then runs the base class tick handling.
        _withrender = withrender;
        performTick();
    }

    @Override
    protected void doTick()
    {
        if (_afg)
            return;

        // The alarm loop covers the last 1800 ticks: its volume rises from 0 to 1 over 1200 ticks,
        // then keeps climbing. For example, with tickLimit 7200 it starts at 5400 and reaches 1.0
        // at 6600; at 6900 it is 1 + 300/600 = 1.5 and at 7200 it is 2.0. The second setVolume
        // argument is true only while unpaused, running, not shutting down and inside that window.
        if (GameMode.Duration != com.bellavio.bockwash.GameMode.EDuration.INFINITE)
        {
            final int tickingDuration = 1800;
            final int startTickingAt = tickLimit - tickingDuration;
            final int tickingFadeInDuration = 1200;
            final int startTickingLoudlyAt = startTickingAt + tickingFadeInDuration;

            float tickingVolume;

            if (ticksTaken >= startTickingLoudlyAt)
            {
                tickingVolume = 1.0F + (float) (ticksTaken - startTickingLoudlyAt) / (tickingDuration - tickingFadeInDuration);
            }
            else
            {
                tickingVolume = Misc.clamp01((ticksTaken - startTickingAt) / (float) tickingFadeInDuration);
            }

            MediaLib.WeckerLoop.setVolume(tickingVolume, !paused && !gameOver && !Game.isShuttingDown() && ticksTaken >= startTickingAt);
        }

        boolean gameOut = false;

        if (!paused)
        {
            // After game over, fade climbs by one per tick. gameOut becomes true only on the tick
            // it reaches FADE_TIME, after which it stops climbing, so the report is sent once.
            if (gameOver)
            {
                if (fade < FADE_TIME)
                {
                    fade++;

                    if (fade == FADE_TIME)
                        gameOut = true;
                }
            }
            else if (fade > 0)
                fade--;

            if (nextPF > 0)
                nextPF--;

            // nextVogel starts at 0, so the first eligible tick spawns a Vogel. The decrement
            // right after the reset makes the delay count from the spawn tick.
            if (!prepareTime && !isZen() && !isHatshot() && !gameOver)
            {
                if (nextVogel <= 0)
                {
                    nextVogel = GameMode.Difficulty.getNextVogelDelay();
                    Vogel vogel = createObj(Vogel.class);

                    // Strictly after the threshold; one threshold step per Schlauch-carrying
                    // Vogel, even if several intervals have passed.
                    boolean hasSchlauch = ticksTaken > _nextVogelWithSchlauchAt;

                    if (hasSchlauch)
                        _nextVogelWithSchlauchAt += Math.round(GameMode.Difficulty.SchlauchIntervalSec * BockWash.TICKS_PER_SECOND);

                    vogel.setupVogel(hasSchlauch);
                    vogel.spawn();
                }

                nextVogel--;
            }

            if (nextBock > 0)
                nextBock--;

            // wsCoopDecayNext starts at 0, so the first drain comes on the first tick with water,
            // then one drain every 25 ticks.
            if (wasserschlauch > 0 && GameMode.Coop)
            {
                wsCoopDecayNext--;

                if (wsCoopDecayNext <= 0)
                {
                    wsCoopDecayNext = wsCoopDecay;
                    drainWasserschlauch();
                }
            }

            // At most one Bockl per 50 ticks, capped by maxBockls on screen and, in Herde, by the
            // remaining budget. Unlike Vogel spawning, this does not wait for prepareTime.
            if (!gameOver && nextBock <= 0 && (GameMode.Mode != com.bellavio.bockwash.GameMode.EMode.HERDE || restUngewaschen > 0) && screenBocklz < maxBockls)
            {
                screenBocklz++;

                if (GameMode.Mode == com.bellavio.bockwash.GameMode.EMode.HERDE)
                    restUngewaschen--;

                Bockl bockl = createObj(Bockl.class);
                bockl.initBock();
                bockl.spawn();

                nextBock = 50;
            }

            // maxWasserschlauch is at least 30 here, so the division is always defined and gives a
            // fraction from 0 to 1.
            schlauchStatus.setFullness(wasserschlauch / (double) maxWasserschlauch);

            if (!gameOver)
            {
                // Time stops counting once the game is over, freezing the displayed time and the
                // Herde score. The Zen achievement fires on exactly tick 10800.
                ticksTaken++;

                if (isZen() && ticksTaken == 10800)
                    Game.getAchievementsMgr().Ach_Zen.unlock();
            }

            super.doTick();
            // Re-sorted after the entity update, because positions and orders may have changed
            // during it.
            getRenderTransform().Layers[1].sort(ZOrderSortFurthestFirst);

            // Equality works because ticksTaken rises by one per unpaused tick until gameOver is
            // set.
            if (!gameOver && GameMode.Duration != com.bellavio.bockwash.GameMode.EDuration.INFINITE && ticksTaken == tickLimit)
                gameOver = true;
        }

        if (gameOut)
        {
            int score = 0;
            int secScore = 0;

            // Primary and secondary score per mode: Herde uses elapsed whole seconds (integer
            // division) then points; Salon uses points then washes; Hatshot uses points then the
            // best streak; Zen reports 0 and 0.
            switch (GameMode.Mode)
            {
                case HERDE:
                    score = ticksTaken / BockWash.TICKS_PER_SECOND;
                    secScore = points;
                    break;
                case SALON:
                    score = points;
                    secScore = bocklzGewaschen;
                    break;
                case ZEN:
                    break;
                case HATSHOT:
                    score = points;
                    secScore = maxHatStreak;
                    break;
                default:
                    throw new IllegalStateException("Cannot calculate a score for an unknown mode");
            }

            // A player that reports hadTrace marks the run as cheated, in addition to cheatEnd.
            if ((muemmel1 != null && muemmel1.hadTrace()) || (muemmel2 != null && muemmel2.hadTrace()))
                cheated = true;

            Game.getUI().onGameOver(GameMode, score, secScore, cheated);
        }
    }

    public void setTrace(boolean on)
    {
        if (muemmel1 != null)
            muemmel1.setAimLine(on);

        if (muemmel2 != null)
            muemmel2.setAimLine(on);
    }

    public void doMouse(double x, double y)
    {
        wpos_mousePos.put(x, y);
    }

    public double getMouseX()
    {
        return wpos_mousePos.X;
    }

    public double getMouseY()
    {
        return wpos_mousePos.Y;
    }

    /**
     * These queries walk only the non-particle list filled in onObjCreated.
     */
    public Iterable<Entity> enumerateEnts()
    {
        return enumerate(entities);
    }

    public Iterable<Entity> enumerateEnts(Predicate<Entity> predicate)
    {
        return enumerateEnts(Entity.class, predicate);
    }

    public <O extends Entity> Iterable<O> enumerateEnts(Class<O> clazz, Predicate<O> predicate)
    {
        return enumerateObjs(entities, clazz, predicate);
    }

    public Iterable<Entity> enumerateActiveEntsAt(Vector2D atPos)
    {
        return enumerateActiveEntsAt(Entity.class, atPos);
    }

    public <O extends Entity> Iterable<O> enumerateActiveEntsAt(Class<O> clazz, Vector2D atPos)
    {
        // Matches only active entities whose shape contains the point.
        return enumerateEnts(clazz, x -> x.isActive() && x.contains(atPos));
    }

    public <O extends Entity> Stream<O> streamActiveEntsAt(Class<O> clazz, Vector2D atPos)
    {
        return streamObjs(entities, clazz, x -> x.isActive() && x.contains(atPos));
    }

    @Override
    public void removeAll()
    {
        // Clears both side lists so they stay in step with the base class's object set.
        super.removeAll();

        entities.clear();
        particles.clear();
    }

    @Override
    public void onRemoved(Entity obj)
    {
        super.onRemoved(obj);

        entities.remove(obj);
        particles.remove(obj);
    }

    public void setAFG(boolean afg)
    {
        // Freezes doTick and silences every looping sound, including the alarm.
        _afg = afg;
        MediaLib.stopLoops();
    }

    public void togglePause()
    {
        // Clears all keys so presses made around the pause don't leak into play.
        paused = !paused;
        resetKeys();
    }

    /**
     * Returns the current countdown, then raises it. Several calls in one tick therefore get 0, 1,
     * 2 and so on, staggered one tick apart.
     */
    public int getPFIn()
    {
        return nextPF++;
    }

    /**
     * Zhicklz is notified even after game over; the counters and the Herde end check only run
     * during play.
     */
    public void onBockWashed(boolean zhicklzCare, boolean schlauchwasser)
    {
        if (zhicklzCare)
            zhicklz.onBocklSauber();

        if (!gameOver)
        {
            if (schlauchwasser)
            {
                // Counts hose washes since the last refill; non-hose washes do not reset it, and
                // exactly 7 unlocks the achievement.
                schlauchStreak++;

                if (schlauchStreak == 7)
                    Game.getAchievementsMgr().Ach_Schlauch7.unlock();
            }

            bocklzGewaschen++;
            alleUngewaschen--;

            // In Herde the game ends when the required washes are done, for example after the 20th
            // wash on EASY.
            if (GameMode.Mode == com.bellavio.bockwash.GameMode.EMode.HERDE && alleUngewaschen <= 0)
            {
                Game.getAchievementsMgr().Ach_Herdesauber.unlock();

                if (GameMode.Hardcore)
                    Game.getAchievementsMgr().Ach_Hardcore.unlock();

                gameOver = true;
            }
        }
    }

    public void onGoodShot()
    {
        zhicklz.onGoodShot();
    }

    public void onBockDespawn()
    {
        // Frees a slot under maxBockls for the spawner in doTick.
        screenBocklz--;
    }

    public int getWasserschlauch()
    {
        return wasserschlauch;
    }

    public void giveWasserschlauch()
    {
        Game.getAchievementsMgr().Ach_Firstschlauch.unlock();
        // Refilling also restarts the hose wash streak.
        wasserschlauch = maxWasserschlauch;
        schlauchStreak = 0;
    }

    public void drainWasserschlauch()
    {
        if (wasserschlauch > 0)
            wasserschlauch--;
    }

    /**
     * Shows a floating score label at (x, y) and adds amount to points, ignoring calls after game
     * over. spec 1 and 2 add a praise label up and to the left; spec 10 and above picks a colour
     * gradient; other values keep the default colour.
     */
    public void getPoints(double x, double y, int amount, int spec)
    {
        if (gameOver)
            return;

        Color color = PUNKTE;
        UIText text;

        if (spec == 1)
        {
            color = PUNKTE2;
            text = createObj(UIText.class);
            text.setText(Game.Strings.getGut(), color, false);
            text.setPos(x - 30D, y - 50D);
            text.spawn();
        }
        else if (spec == 2)
        {
            color = PUNKTE3;
            text = createObj(UIText.class);
            text.setText(Game.Strings.getSehrGut(), color, false);
            text.setPos(x - 30D, y - 50D);
            text.spawn();
        }
        else if (spec >= 10)
        {
            // spec 10 to 19 fades yellow to green (spec 15 gives r 100); 20 to 29 fades green
            // toward blue (spec 25 gives 0, 100, 125); 30 and above is pure blue.
            spec -= 10;
            int r = 200;
            int g = 200;
            int b = 0;

            if (spec < 10)
                r = 200 - spec * 20;
            else if (spec < 20)
            {
                r = 0;
                g = 200 - (spec - 10) * 20;
                b = (spec - 10) * 25;
            }
            else
            {
                r = 0;
                g = 0;
                b = 255;
            }

            color = new Color(r, g, b);
        }

        text = createObj(UIText.class);
        text.setText((amount > 0 ? "+ " : "- ") + Math.abs(amount), color, true);
        text.setPos(x, y);
        text.spawn();

        points += amount;
    }

    /**
     * Ends the round at once and flags it; the fade then runs and the report goes out as usual.
     */
    public void cheatEnd()
    {
        cheated = true;
        gameOver = true;
    }

    public void onHatMissed()
    {
        hatStreak = 0;
    }

    public void onHatHit()
    {
        // Tracks the best streak for the Hatshot secondary score; the achievement fires on exactly
        // 8.
        hatStreak++;

        if (hatStreak > maxHatStreak)
            maxHatStreak = hatStreak;

        if (hatStreak == 8)
            Game.getAchievementsMgr().Ach_Hatshotstreak.unlock();
    }

    public int getHatStreak()
    {
        return hatStreak;
    }

    public boolean isGameOver()
    {
        return gameOver;
    }

    public GameMode.EDifficulty getDifficulty()
    {
        return GameMode.Difficulty;
    }

    public void setDrawFPS(boolean drawFPS)
    {
        this.drawFPS = drawFPS;
    }

    public boolean isCoop()
    {
        return GameMode.Coop;
    }

    public boolean isZen()
    {
        if (GameMode.Mode == com.bellavio.bockwash.GameMode.EMode.ZEN)
            return true;

        return false;
    }

    public boolean isHatshot()
    {
        if (GameMode.Mode == com.bellavio.bockwash.GameMode.EMode.HATSHOT)
            return true;

        return false;
    }
}
