/*
 * Extends the shared game settings with control schemes for two players, display and effect
 * toggles, particle amount and volumes. rw reads or writes every key through the same call, clamps
 * numeric values to their ranges and keeps the two players' controls different. It then passes the
 * volumes to MediaLib, so a loaded or saved configuration takes effect at once. The setter methods
 * save only when a value actually changes. The static tables turn frameskipIndex into a frame skip
 * and a frame rate.
 */
package com.bellavio.bockwash;

import com.bellavio.helpers.Misc;
import com.bellavio.iogame.GameSettings;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;

public class Settings extends GameSettings
{
    /**
     * Values caches values() so lookups and the wrap-around in rw do not build a new array each
     * time.
     */
    public enum Control
    {
        Mouse,
        WASD,
        Arrows;

        public static final Control[] Values = values();
    }

    public Control control1 = Control.Mouse;
    public Control control2 = Control.Arrows;

    public boolean showFPS, clickSwap, hardcore, hqRender, helpRead;
    public boolean submitInet = true, fpsDynamic = true, slideFX = true, translucency = true, antialiasing = true, zoom = true;
    public int frameskipIndex;
    public int particles = 100, volumeMusic = 80, volumeSFX = 100;

    @Override
    protected void read(final IKVRead kv)
    {
        super.read(kv);

        // hqRender is only read here and is not part of rw.
        this.hqRender = kv.getBool("hqRender", this.hqRender);
    }

    @Override
    protected void rw(final IKVRW rw)
    {
        super.rw(rw);

        this.submitInet = rw.rwBool("submitInet", this.submitInet);
        this.control1 = rw.rwValueNotNull("control1", this.control1, Control.Values);
        this.control2 = rw.rwValueNotNull("control2", this.control2, Control.Values);
        // Two players may not share a scheme, so control2 moves to the next value and wraps
        // around: both WASD makes control2 Arrows, and both Arrows makes it Mouse.
        if(this.control1 == this.control2)
            this.control2 = Control.Values[(this.control2.ordinal() + 1) % Control.Values.length];
        this.fpsDynamic = rw.rwBool("fpsDynamic", this.fpsDynamic);
        this.showFPS = rw.rwBool("showFPS", this.showFPS);
        this.slideFX = rw.rwBool("slideFX", this.slideFX);
        this.translucency = rw.rwBool("translucency", this.translucency);
        this.antialiasing = rw.rwBool("antialiasing", this.antialiasing);
        // frameskipIndex is clamped to 0..6, and volumes and particles to 0..100, so out-of-range
        // stored values are corrected on load.
        this.frameskipIndex = Misc.clamp(rw.rwInt("frameskipIndex", this.frameskipIndex), 0, 6);
        this.particles = Misc.clamp(rw.rwInt("particles", this.particles), 0, 100);
        this.volumeMusic = Misc.clamp(rw.rwInt("volumeMusic", this.volumeMusic), 0, 100);
        this.volumeSFX = Misc.clamp(rw.rwInt("volumeSFX", this.volumeSFX), 0, 100);
        this.clickSwap = rw.rwBool("clickSwap", this.clickSwap);
        this.zoom = rw.rwBool("zoom", this.zoom);
        this.hardcore = rw.rwBool("hardcore", this.hardcore);
        this.helpRead = rw.rwBool("helpRead", this.helpRead);

        // Runs on every read or write, so MediaLib volumes always follow the current settings.
        MediaLib.setMusicVolume(BockWash.volFloat(this.volumeMusic));
        MediaLib.setSFXVolume(BockWash.volFloat(this.volumeSFX));
    }

    /**
     * Saves only the first time, when helpRead changes from false to true.
     */
    public void trySetHelpRead()
    {
        if(!this.helpRead)
        {
            this.helpRead = true;
            save();
        }
    }

    /**
     * Saves only when the name or the upload flag differs from the current value.
     */
    public void setSubmitOptions(final String name, final boolean upload)
    {
        if(PlayerName.equals(name) && this.submitInet == upload)
            return;

        PlayerName = name;
        this.submitInet = upload;
        save();
    }

    public void setGameStartOptions(final boolean hc)
    {
        if(this.hardcore == hc)
            return;
        this.hardcore = hc;
        save();
    }

    /**
     * Maps an index to a frame skip: 0..5 give 1..6, 6 gives 12, and anything else gives 60.
     */
    public static int getFrameskipByIndex(final int idx)
    {
        switch(idx)
        {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            case 5: return 6;
            case 6: return 12;
            case 7: default: return 60;
        }
    }

    /**
     * Maps an index to a frame rate: 0 gives 60, 3 gives 15, 6 gives 5, and any other index gives
     * 1.
     */
    public static int getFPSByIndex(final int idx)
    {
        switch(idx)
        {
            case 0: return 60;
            case 1: return 30;
            case 2: return 20;
            case 3: return 15;
            case 4: return 12;
            case 5: return 10;
            case 6: return 5;
            case 7: default: return 1;
        }
    }
}
