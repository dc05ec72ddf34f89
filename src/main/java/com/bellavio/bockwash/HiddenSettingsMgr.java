package com.bellavio.bockwash;

import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.propdb.PropDB;

import java.io.File;
import java.io.IOException;

/**
 * The data the player does not edit: local scores and achievements, kept in a PropDB file in the
 * game's settings folder.
 */
public class HiddenSettingsMgr
{
    private final PropDB db;
    private final MyBoolObservable saving = new MyBoolObservable(false);
    /** True while the file is being written */
    public final BoolObservable Saving = saving.Getter;

    public HiddenSettingsMgr(final File settingsFolder)
    {
        db = new PropDB(new File(settingsFolder, "hidden.propdb"));
    }

    /** Reads the file; a missing file gives an empty tree. */
    public void load() throws IOException
    {
        db.load();
    }

    public PropDB.Node getSettingsRoot()
    {
        return db.getRoot();
    }

    /** Writes the tree on the calling thread, the one that changes its nodes. */
    public void save()
    {
        saving.set(true);
        try
        {
            db.save();
        }
        catch (final IOException e)
        {
            throw new WrapException("Cannot save " + getClass().getSimpleName(), e);
        }
        finally
        {
            saving.set(false);
        }
    }
}
