/*
 * Holds every font, image, sound effect, looping sound and the music player of the game as static
 * state, filled in two steps. loadImportant must run first, because it sets fontBase, and both
 * Fonts and LoadImportantResult derive their fonts from it. load then builds Fonts, Img and both
 * MumImg sets, and gives each Sound its audio data. Sound constants register themselves in the
 * sounds list while the class initializes, so load can reach them all. Effect volume is applied
 * when a sound plays, from sfxVolume, while the loops and the music are pushed a new volume
 * whenever a setting changes.
 */
package com.bellavio.bockwash;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.audio.mp3.MP3Player;
import com.bellavio.helpers.audio.SimpleSound;
import com.bellavio.helpers.audio.SmallLoop;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.iogame.assets.ImageLoader;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaLib
{
    /**
     * Set by loadImportant; it stays null until then, and the Fonts constructor would fail on it.
     */
    private static Font fontBase;

    public static Fonts Fonts;
    public static Img Img;

    private MediaLib() {}

    /**
     * Loads every game image from the loader's root and from its objs/ and help/ subpaths; a
     * failed file aborts the whole constructor with an IOException.
     */
    public static final class Img
    {
        public final BufferedImage splash, background, schlauchBox, fallschirm, gameover, helpMum1, helpMum2, helpMousebtn,
                helpVogel1, helpVogel2, helpVogel3, helpBockel1, helpBockel2, helpBockels2, helpPunkte1, helpPunkte2, helpPunkte3,
                schlauchTranslucent;
        public final BufferedImage[] bigbock, vogel, waschmittel, wolle, augen, hjuflz, bombe, partikel1, partikel2,
                schlauchstatus, schlauchwasser, partikelGras, zhicklz, icons, icons2, icons3, miniicons, helpControls;
        public final BufferedImage[][] achievements, koepfe;

        private Img(final ImageLoader img) throws IOException
        {
            splash = img.load("splash.png");
            gameover = img.load("gameover.png");
            background = img.load("background.png");
            icons = img.load1DLeaky("icons.png", 3, 3);
            icons2 = img.load1DLeaky("icons2.png", 6, 1);
            icons3 = img.load1DLeaky("icons3.png", 1, 1);
            miniicons = img.load1DLeaky("miniicons.png", 5, 3);
            achievements = img.load2DLeaky("achievements.png", 17, 2);

            final ImageLoader imgObjs = img.getSubPath("objs/");
            zhicklz = imgObjs.load1DLeaky("zhicklz.png", 4, 2);
            waschmittel = imgObjs.load1DLeaky("waschmittel.png", 3, 1);
            bigbock = imgObjs.load1DLeaky("bigbock.png", 2, 1);
            vogel = imgObjs.load1DLeaky("vogel.png", 4, 1);
            bombe = imgObjs.load1DLeaky("bombe.png", 3, 2);
            schlauchBox = imgObjs.load("schlauchbox.png");
            fallschirm = imgObjs.load("fallschirm.png");
            schlauchwasser = imgObjs.load1DLeaky("schlauchwasser.png", 6, 1);
            schlauchstatus = imgObjs.load1DLeaky("schlauchstatus.png", 2, 1);
            partikel1 = imgObjs.load1DLeaky("partikel1.png", 4, 6);
            partikel2 = imgObjs.load1DLeaky("partikel2.png", 5, 7);
            partikelGras = imgObjs.load1DLeaky("graspartikel.png", 4, 1);
            wolle = imgObjs.load1DLeaky("wolle.png", 7, 5);
            augen = imgObjs.load1DLeaky("augen.png", 3, 2);
            hjuflz = imgObjs.load1DLeaky("hjuflz.png", 1, 4);
            koepfe = imgObjs.load2DLeaky("koepfe.png", 6, 11);

            final ImageLoader imgHelp = img.getSubPath("help/");
            helpControls = imgHelp.load1DLeaky("controls.png", 7, 1);
            helpMum1 = imgHelp.load("mum1.png");
            helpMum2 = imgHelp.load("mum2.png");
            helpMousebtn = imgHelp.load("mousebtn.png");
            helpVogel1 = imgHelp.load("vogel1.png");
            helpVogel2 = imgHelp.load("vogel2.png");
            helpVogel3 = imgHelp.load("vogel3.png");
            helpBockel1 = imgHelp.load("bockel1.png");
            helpBockel2 = imgHelp.load("bockel2.png");
            helpBockels2 = imgHelp.load("bockels2.png");
            helpPunkte1 = imgHelp.load("punkte1.png");
            helpPunkte2 = imgHelp.load("punkte2.png");
            helpPunkte3 = imgHelp.load("punkte3.png");

            // Must come after miniicons is loaded, since it reads frame 10 of that sheet, so index
            // 10 must exist in it.
            schlauchTranslucent = MediaLib.makeTP(miniicons[10], 0.3f, img);
        }
    }

    /**
     * Player sprites; MumImgs[0] is loaded from files and MumImgs[1] is a darkened copy of it.
     */
    public static class MumImg
    {
        public final BufferedImage Gummi, GummiHand, Schlauchmum, SchlauchmumHand;
        public final BufferedImage[] Muemmele, MumSchlauchAni, MumLadeAni;

        public MumImg(final ImageLoader imgObjs) throws IOException
        {
            this.Gummi = imgObjs.load("gummi.png");
            this.GummiHand = imgObjs.load("gummihand.png");
            this.Schlauchmum = imgObjs.load("schlauchmum.png");
            this.SchlauchmumHand = imgObjs.load("schlauchmumhand.png");
            this.Muemmele = imgObjs.load1DLeaky("mummele.png", 3, 3);
            this.MumSchlauchAni = imgObjs.load1DLeaky("mumschlauchani.png", 4, 1);
            this.MumLadeAni = imgObjs.load1DLeaky("mumladeani.png", 5, 1);
        }

        /**
         * Builds the second player's set by darkening each image of player1 by 90 per colour
         * channel, so no extra files are read and no IOException can occur.
         */
        public MumImg(final MumImg player1, final ImageLoader img)
        {
            this.Gummi = darken(player1.Gummi, img);
            this.GummiHand = darken(player1.GummiHand, img);
            this.Schlauchmum = darken(player1.Schlauchmum, img);
            this.SchlauchmumHand = darken(player1.SchlauchmumHand, img);
            this.Muemmele = darken(player1.Muemmele, img);
            this.MumSchlauchAni = darken(player1.MumSchlauchAni, img);
            this.MumLadeAni = darken(player1.MumLadeAni, img);
        }
    }

    /**
     * All fonts are derived from fontBase with a style and a point size, so creating this before
     * loadImportant has set fontBase fails.
     */
    public static final class Fonts
    {
        public final Font Button, Debug, UIText, UITextBig, Credits, CreditsSmall, Title, Paused, UI, UIBold,
                Mission, Points, Message, OptionsFieldset, Options, OptionsSmall, GAOVTitle, LBTitle, LBType, LBCat, LBHead, LBList;

        private Fonts()
        {
            Button = fontBase.deriveFont(Font.PLAIN, 30f);
            Debug = fontBase.deriveFont(Font.PLAIN, 14f);
            UIText = fontBase.deriveFont(Font.PLAIN, 24f);
            UITextBig = fontBase.deriveFont(Font.BOLD, 30f);
            Credits = fontBase.deriveFont(Font.ITALIC, 18f);
            CreditsSmall = fontBase.deriveFont(Font.ITALIC, 12f);
            Title = fontBase.deriveFont(Font.BOLD, 40f);
            Paused = fontBase.deriveFont(Font.BOLD | Font.ITALIC, 70f);
            UI = fontBase.deriveFont(Font.PLAIN, 20f);
            UIBold = fontBase.deriveFont(Font.BOLD, 20f);
            Mission = fontBase.deriveFont(Font.ITALIC, 26f);
            Points = fontBase.deriveFont(Font.BOLD, 36f);
            Message = fontBase.deriveFont(Font.ITALIC, 30f);
            OptionsFieldset = fontBase.deriveFont(Font.PLAIN, 20f);
            Options = fontBase.deriveFont(Font.PLAIN, 17f);
            OptionsSmall = fontBase.deriveFont(Font.PLAIN, 10f);
            GAOVTitle = fontBase.deriveFont(Font.BOLD, 40f);
            LBTitle = fontBase.deriveFont(Font.BOLD, 60f);
            LBType = fontBase.deriveFont(Font.PLAIN, 30f);
            LBCat = fontBase.deriveFont(Font.PLAIN, 20f);
            LBHead = fontBase.deriveFont(Font.BOLD, 26f);
            LBList = fontBase.deriveFont(Font.PLAIN, 16f);
        }
    }

    /**
     * Index 0 is the first player's images and index 1 the darkened second player's; both stay
     * null until load.
     */
    public static final MumImg[] MumImgs = new MumImg[2];

    /**
     * Must be declared before the Sound constants below, because static fields initialize in text
     * order and sound() adds to this list. load sets it to null once every registered sound is
     * filled in.
     */
    private static List<Sound> sounds = new ArrayList<>();
    public static final Sound
        SoundClick = sound("click2", 1),
        SoundNachladen = sound("nachladen", 2),
        SoundShoot = sound("shoot2", 2),
        SoundTechnoLoop = sound("techno_loop", 7),
        SoundPulver = sound("pulver", 3),
        SoundWaschen = sound("waschen", 5),
        SoundWaschpulverDropped = sound("waschpulver_dropped", 2),
        SoundWaschpulverPop = sound("waschpulver_pop", 2),
        SoundWasserbombe = sound("wasserbombe", 2),
        SoundSchlauchboxGet = sound("schlauch/schlauchbox_get", 1),
        SoundSchlauchboxHit = sound("schlauch/schlauchbox_hit", 1),
        SoundSchlauchboxHit2 = sound("schlauch/schlauchbox_hit2", 1),
        SoundWasserschlauchHit = sound("schlauch/wasserschlauch_hit", 8);

    /**
     * Each of these arrays is filled in the static block below; playZhick, playBirb and playBock
     * choose from them.
     */
    private static final Sound[] SoundZhicklz = new Sound[3];
    private static final Sound[] SoundVjoglorz = new Sound[3];
    private static final Sound[] SoundBocklz;
    static
    {
        for(int i = 0; i < SoundZhicklz.length; i++)
            SoundZhicklz[i] = sound("zhickl" + (i + 1), 3);
        for(int i = 0; i < SoundVjoglorz.length; i++)
            SoundVjoglorz[i] = sound("vogel" + (i + 1), 1);
        // Sound files are read from bocks/ under these names, so playBock's type index runs from 0
        // to 10 in this order.
        final String[] fns = new String[] {"schaf", "obelix", "ziege", "mjetl_black", "mjetl_death", "pjank", "techno", "cool", "kiffer2", "schlau", "timmy"};
        SoundBocklz = new Sound[fns.length];
        for(int i = 0; i < SoundBocklz.length; i++)
            SoundBocklz[i] = sound("bocks/" + fns[i], 3);
    }

    /**
     * Declared after the static block but still registered before load, since it is created during
     * class initialization as well.
     */
    public static final Sound SoundEmobock = sound("bocks/emobock", 5);

    private static MP3Player music;
    private static float sfxVolume;

    public static final Loop WasserschlauchLoop = new Loop();
    public static final Loop WeckerLoop = new Loop();

    /**
     * Music starts active at full volume; updateMusicVolume combines these two values into the
     * player's volume.
     */
    private static boolean _musicIsActive;
    private static float _musicVolume;

    static
    {
        _musicIsActive = true;
        _musicVolume = 1f;
    }

    public static final class LoadImportantResult
    {
        public final BufferedImage Icon;
        public final Font FontLoading;

        /**
         * Reads the icon by absolute path, outside ImageLoader, and derives the loading font from
         * fontBase, which loadImportant sets just before this runs.
         */
        private LoadImportantResult() throws IOException
        {
            this.Icon = MiscImg.loadImage("/res/gfx/icon.png");
            this.FontLoading = fontBase.deriveFont(Font.BOLD | Font.ITALIC, 50f);
        }
    }

    /**
     * Registers the font and builds the icon and loading font, the assets that are needed before
     * the bulk of load runs.
     */
    public static LoadImportantResult loadImportant() throws IOException, FontFormatException
    {
        Log.UI.info("Loading important assets");

        fontBase = MiscAWT.loadFontRegister("/res/akbar.ttf");

        return new LoadImportantResult();
    }

    /**
     * When translucency is false, images are prepared with BITMASK transparency, so each pixel is
     * either fully opaque or fully transparent. The order of steps matters: Img and MumImgs[0] are
     * needed before MumImgs[1] can darken them. The sound loop then fills every Sound registered
     * at class initialization. updateMusicVolume runs last, which applies volumes that were set
     * while music was still null.
     */
    public static void load(final boolean translucency) throws IOException
    {
        Log.UI.info("Loading assets");

        Thread.yield();

        Fonts = new Fonts();

        final ImageLoader img = new ImageLoader("/res/gfx/");
        if(!translucency)
            img.ImagePreparer.TransparencyType = Transparency.BITMASK;

        Img = new Img(img);

        MumImgs[0] = new MumImg(img.getSubPath("objs/"));
        MumImgs[1] = new MumImg(MumImgs[0], img);

        final Resource resSounds = new Resource("/res/sfx/");
        for(final Sound sound : sounds)
        {
            sound.Sound = SimpleSound.load(resSounds.getSub(sound.Filename + ".wav"), sound.Count);
        }
        // After this, sound() would throw on the null list, so every Sound has to be created
        // during class initialization.
        sounds = null;

        // setLoop returns the SmallLoop itself, so StopImmediately is set on the loop object and
        // not on the Loop wrapper.
        WasserschlauchLoop.setLoop(SmallLoop.load(new Resource("/res/sfx/schlauch/wasserschlauch_loop.wav"))).StopImmediately = true;
        WeckerLoop.setLoop(SmallLoop.load(new Resource("/res/sfx/wecker_loop_2s.wav")));

        music = new MP3Player(new Resource("/res/bockbeatv2.mp3"), true);
        updateMusicVolume();
    }

    /**
     * Returns a new array of the same length and leaves the input array unchanged.
     */
    private static BufferedImage[] darken(final BufferedImage[] imgs, final ImageLoader loader)
    {
        final BufferedImage[] nw = new BufferedImage[imgs.length];
        for(int i = 0; i < imgs.length; i++)
            nw[i] = darken(imgs[i], loader);
        return nw;
    }

    private static BufferedImage darken(final BufferedImage src, final ImageLoader loader)
    {
        return darken(src, 90, loader);
    }

    /**
     * Subtracts darkerBy from red, green and blue and clamps at 0, keeping alpha. For example,
     * 0xFF8040C0 with 90: red 128 becomes 38, green 64 becomes 0 through the clamp, blue 192
     * becomes 102, and alpha stays 255. The filtered image is passed through the loader's
     * ImagePreparer, so it gets the same transparency type as the loaded images.
     */
    private static BufferedImage darken(final BufferedImage src, final int darkerBy, final ImageLoader loader)
    {
        final ImageFilter filter = new RGBImageFilter() {
            @Override
            public int filterRGB(final int x, final int y, int rgb)
            {
                final int alpha = (rgb >> 24) & 0xff;
                int red =   (rgb >> 16) & 0xff;
                int green = (rgb >>  8) & 0xff;
                int blue =  (rgb >>  0) & 0xff;

                red = Math.max(0, red - darkerBy);
                green = Math.max(0, green - darkerBy);
                blue = Math.max(0, blue - darkerBy);

                // Repacks the channels as ARGB by shifting alpha up 8 bits before each colour is
                // added; the values stay within 0..255, so no channel spills into the next.
                rgb = alpha;
                rgb = (rgb << 8) + red;
                rgb = (rgb << 8) + green;
                rgb = (rgb << 8) + blue;
                return rgb;
            }
        };

        final ImageProducer ip = new FilteredImageSource(src.getSource(), filter);
        return loader.ImagePreparer.prepare(Toolkit.getDefaultToolkit().createImage(ip));
    }

    /**
     * Draws src onto a blank image of the same size with the alpha set through MiscAWT.setAlpha,
     * so with 0.3 the result keeps 30 percent of each pixel's opacity.
     */
    private static BufferedImage makeTP(final BufferedImage src, final float alpha, final ImageLoader loader)
    {
        final BufferedImage img = loader.ImagePreparer.create(src.getWidth(), src.getHeight());
        final Graphics2D g = img.createGraphics();
        MiscAWT.setAlpha(g, alpha);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return img;
    }

    /**
     * IOException from the player is printed and swallowed, so the game goes on without music.
     * This must be called after load, since music is created there.
     */
    public static void startMusicThread()
    {
        try
        {
            music.start();
        }catch(final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling with the current value does nothing. Otherwise the new volume takes effect only
     * while music is active.
     */
    public static void setMusicVolume(final float newVol)
    {
        if(_musicVolume == newVol)
            return;
        _musicVolume = newVol;
        updateMusicVolume();
    }

    public static void setMusicActive(final boolean active)
    {
        if(_musicIsActive == active)
            return;
        _musicIsActive = active;
        updateMusicVolume();
    }

    /**
     * music is null until load, because Settings can set volumes earlier. The stored values are
     * applied once load calls this method.
     */
    private static void updateMusicVolume()
    {
        if(music != null)
            music.setVolume(_musicIsActive ? _musicVolume : 0f);
    }

    /**
     * Effects read sfxVolume when each one plays, so only the two loops need an update here.
     */
    public static void setSFXVolume(final float newVol)
    {
        sfxVolume = newVol;
        WasserschlauchLoop.update();
        WeckerLoop.update();
    }

    /**
     * Keeps the wanted volume and on/off state apart from the SmallLoop, so calls made before load
     * are stored and applied once setLoop attaches the loop.
     */
    public static class Loop
    {
        private boolean _active;
        private float _volume = 1f;
        private SmallLoop _loop;

        private SmallLoop setLoop(final SmallLoop loop)
        {
            this._loop = loop;
            update();
            return loop;
        }

        /**
         * The effective volume is the loop's own volume times sfxVolume, for example 0.5 times 0.8
         * gives 0.4. It does nothing while no loop is attached.
         */
        private void update()
        {
            if(this._loop != null)
                this._loop.setPlaying(this._active, this._volume * sfxVolume, 0f);
        }

        /**
         * Returns early when neither value changes, so calling this every frame does not touch the
         * SmallLoop.
         */
        public void setVolume(final float volume, final boolean active)
        {
            if(this._volume == volume && this._active == active)
                return;
            this._volume = volume;
            this._active = active;
            update();
        }

        public void setPlaying(final boolean active)
        {
            if(_active == active)
                return;
            this._active = active;
            update();
        }
    }

    public static void playClick()
    {
        SoundClick.play();
    }

    /**
     * type indexes SoundBocklz directly, so it must be 0 to 10.
     */
    public static void playBock(final int type)
    {
        SoundBocklz[type].play();
    }

    public static void playZhick()
    {
        Misc.getRandom(SoundZhicklz).play();
    }

    public static void playBirb(final float volume, final float balance)
    {
        Misc.getRandom(SoundVjoglorz).play(volume, balance);
    }

    public static void stopLoops()
    {
        WasserschlauchLoop.setPlaying(false);
        WeckerLoop.setPlaying(false);
    }

    /**
     * A named sound effect whose audio data stays null until load fills it; Count is passed to
     * SimpleSound.load unchanged.
     */
    public static final class Sound
    {
        private final String Filename;
        private final int Count;
        private SimpleSound Sound;

        private Sound(final String filename, final int count)
        {
            this.Filename = filename;
            this.Count = count;
        }

        public void play()
        {
            play(1f);
        }

        public void play(final float volume)
        {
            play(volume, 0f);
        }

        /**
         * Before load, Sound is null and the call does nothing. Afterwards the given volume is
         * scaled by the global sfxVolume.
         */
        public void play(final float volume, final float balance)
        {
            if(Sound != null)
                Sound.play(sfxVolume * volume, balance);
        }
    }

    /**
     * Creates the sound and adds it to the sounds list, which is how load finds every sound it has
     * to load.
     */
    private static Sound sound(final String filename, final int count)
    {
        final Sound sound = new Sound(filename, count);
        sounds.add(sound);
        return sound;
    }
}
