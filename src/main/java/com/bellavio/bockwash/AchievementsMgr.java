/*
 * Registers the game's achievements with the PropDB-based base class and stores them under an
 * "achievements" node of the hidden settings tree. Each achievement gets its icons looked up by
 * id. Saving runs the base class's save first and then writes the whole hidden settings file.
 */
package com.bellavio.bockwash;

import com.bellavio.iogame.achievements.Achievement;
import com.bellavio.propdb.PropDB.Node;
import com.bellavio.propdb.achievements.AchievementsManagerPropDB;

import java.awt.image.BufferedImage;

/**
 * The game's achievements, saved with the hidden settings. Their icons are the columns of
 * MediaLib.Img.achievements: row 0 unlocked, row 1 locked.
 */
public class AchievementsMgr extends AchievementsManagerPropDB
{
    /**
     * Supplies both the root node the achievements live under and the file that save writes.
     */
    private final HiddenSettingsMgr hiddenSettingsMgr;

    public final Achievement Ach_Firstwash, Ach_Firstschlauch, Ach_Herdesauber, Ach_Hardcore, Ach_Schlauch7, Ach_BlitzWash,
            Ach_Overwash, Ach_Coopwash, Ach_Tripleseif, Ach_Airburst, Ach_Tontaube, Ach_Washthe, Ach_Hatshotstreak, Ach_Zen,
            Ach_Onlinewin, Ach_TimmyWash;

    public AchievementsMgr(final HiddenSettingsMgr hiddenSettingsMgr)
    {
        this.hiddenSettingsMgr = hiddenSettingsMgr;
        Ach_Firstwash = addAchievement("Firstwash");
        Ach_Firstschlauch = addAchievement("Firstschlauch");
        Ach_Herdesauber = addAchievement("Herdesauber");
        Ach_Hardcore = addAchievement("Hardcore");
        Ach_Schlauch7 = addAchievement("Schlauch7");
        Ach_BlitzWash = addAchievement("BlitzWash");
        Ach_Overwash = addAchievement("Overwash");
        Ach_Coopwash = addAchievement("Coopwash");
        Ach_Tripleseif = addAchievement("Tripleseif");
        Ach_Airburst = addAchievement("Airburst");
        Ach_Tontaube = addAchievement("Tontaube");
        Ach_Washthe = addAchievement("Washthe");
        Ach_Hatshotstreak = addAchievement("Hatshotstreak");
        Ach_Zen = addAchievement("Zen");
        Ach_Onlinewin = addAchievement("Onlinewin");
        Ach_TimmyWash = addAchievement("TimmyWash", true);
    }

    @Override
    protected Node getRootNode()
    {
        // The achievements node is fetched through add on the hidden settings root each time this
        // is called.
        return hiddenSettingsMgr.getSettingsRoot().add("achievements");
    }

    @Override
    protected BufferedImage[] getIcons(final int id)
    {
        // An id outside the icon table's range throws ArrayIndexOutOfBoundsException.
        return MediaLib.Img.achievements[id];
    }

    @Override
    protected void save()
    {
        super.save();
        // Writes the file on the calling thread, so the shared Saving flag is true only while this
        // runs.
        hiddenSettingsMgr.save();
    }
}
