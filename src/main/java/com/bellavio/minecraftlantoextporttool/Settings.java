/*
 * Keeps the LAN and external ports, reads them from a settings.json file and writes them back as
 * JSON through an int-field DTO. load starts from the field defaults and overwrites them only when
 * the file reads and parses into a DTO. Read, parse and write errors are only logged, so callers
 * always get a usable Settings.
 */
package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.JSON;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscIO;

import java.io.File;
import java.io.IOException;

public class Settings
{
    
    /// Public
    
    public char InternalPort = 0x0539;
    public char ExternalPort = 42069;
    
    /**
     * The DTO uses int fields, so the JSON stores plain numbers instead of characters.
     */
    public static class SettingsDto
    {
        public int InternalPort;
        public int ExternalPort;
    }
    
    /// Private
    
    private static final File FileSettings = new File(new File(Misc.getBellavioDir(), "MinecraftLANToExtPortTool"), "settings.json");
    
    public static Settings load()
    {
        var settings = new Settings();
        try
        {
            var text = MiscIO.readText(FileSettings);
            var dto = JSON.deserialize(text, SettingsDto.class);
            // A null DTO leaves the defaults in place.
            if(dto != null)
            {
                // The char cast keeps only the low 16 bits, so a stored 70000 becomes 4464 (70000
                // − 65536).
                settings.InternalPort = (char)dto.InternalPort;
                settings.ExternalPort = (char)dto.ExternalPort;
            }
        }
        catch(IOException|FormatException e)
        {
            // Errors are printed only to the developer log; the defaults set above are returned.
            Log.print(Misc.printExceptionShort(e), Log.LOG_DEVELOPER);
        }
        return settings;
    }
    
    public void save()
    {
        var dto = new SettingsDto();
        // Each char port widens to its int value for the JSON.
        dto.InternalPort = InternalPort;
        dto.ExternalPort = ExternalPort;
        
        try
        {
            // The folder is created first, so the first save works on a machine without it.
            MiscIO.mkdirs(FileSettings.getParentFile());
            MiscIO.writeText(FileSettings, JSON.serialize(dto, true));
        }
        catch(IOException e)
        {
            // A failed save is only logged; the current values stay in memory for this session.
            Log.print(Misc.printExceptionShort(e), Log.LOG_DEVELOPER);
        }
    }
    
}
