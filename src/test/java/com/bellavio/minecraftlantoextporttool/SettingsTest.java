/*
 * Checks that Settings.load gives the default ports 1337 and 42069 when the file under a temporary
 * user.home is missing, empty, not JSON, cut off, or holds a port of the wrong type.
 */
package com.bellavio.minecraftlantoextporttool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{

    @TempDir
    static Path home;
    private static File file;

    @BeforeAll
    static void useTempHome()
    {
        // Before Settings is loaded, which fixes its file from user.home.
        System.setProperty("user.home", home.toString());
        // The test writes straight to the path Settings reads under that home.
        file = home.resolve(".bellavio/MinecraftLANToExtPortTool/settings.json").toFile();
    }

    @Test
    void loadFallsBackToTheDefaultsOnAMissingOrMalformedFile() throws Exception
    {
        assertFalse(file.exists());
        assertDefaults(Settings.load());

        file.getParentFile().mkdirs();
        // Each text fails differently: empty, not JSON, cut off mid-object, and a string where a
        // number belongs; the last has a valid ExternalPort beside it, yet both ports still come
        // out as the defaults.
        for (String text : new String[] { "", "not json", "{\"InternalPort\": ", "{\"InternalPort\": \"x\", \"ExternalPort\": 1}" })
        {
            Files.writeString(file.toPath(), text);
            assertDefaults(Settings.load());
        }
    }

    private static void assertDefaults(Settings settings)
    {
        assertEquals(1337, settings.InternalPort);
        assertEquals(42069, settings.ExternalPort);
    }
}
