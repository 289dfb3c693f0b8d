/*
 * Checks the JSON round trip of TesterConfiguration through user.home/.ictester.json, and that
 * load returns the same object when the file is absent or unparseable. Each test points user.home
 * at its own JUnit temp folder.
 */
package ru.gallazo.ictester.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesterConfigurationTest {

    @Test
    void savedConfigurationLoadsBack(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        final TesterConfiguration config = new TesterConfiguration();
        config.serialPort = "ttyUSB0";
        config.programmerWindow.visible = true;
        config.programmerWindow.width = 640;
        config.save();
        // The saved JSON is expected in compact form, with no spaces around the colon.
        assertTrue(Files.readString(home.resolve(".ictester.json")).contains("\"serialPort\":\"ttyUSB0\""));

        final TesterConfiguration loaded = new TesterConfiguration().load();
        assertEquals("ttyUSB0", loaded.serialPort);
        assertTrue(loaded.programmerWindow.visible);
        assertEquals(640, loaded.programmerWindow.width);
        // analyserWindow was never set, so it keeps its default of not visible.
        assertFalse(loaded.analyserWindow.visible);
    }

    @Test
    void missingOrBrokenFileGivesThis(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        final TesterConfiguration config = new TesterConfiguration();
        // With no file yet, load hands back the instance it was called on.
        assertSame(config, config.load());
        Files.writeString(home.resolve(".ictester.json"), "{broken");
        // Unparseable JSON also yields the same instance rather than an exception.
        assertSame(config, config.load());
    }
}
