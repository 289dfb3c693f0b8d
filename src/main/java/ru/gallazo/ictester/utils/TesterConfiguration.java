package ru.gallazo.ictester.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

/**
 * Settings kept between runs, as JSON in the user's home folder.
 */
public class TesterConfiguration {

    public String serialPort;
    public int lastFirmwareUpdateQuestion;
    public WindowConfig makeTesterWindow = new WindowConfig(), programmerWindow = new WindowConfig(),
            logicTesterWindow = new WindowConfig(), analyserWindow = new WindowConfig();

    public static class WindowConfig {
        public boolean visible;
        public int x, y, width, height;
    }

    private static Path file() {
        return Path.of(System.getProperty("user.home"), ".ictester.json");
    }

    /**
     * Returns the configuration read from the file, or this one when it is missing or unreadable.
     */
    public TesterConfiguration load() {
        try (Reader reader = Files.newBufferedReader(file())) {
            final TesterConfiguration config = new Gson().fromJson(reader, TesterConfiguration.class);
            return config != null ? config : this;
        } catch (IOException | RuntimeException e) {
            return this;
        }
    }

    public void save() {
        try (Writer writer = Files.newBufferedWriter(file())) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
