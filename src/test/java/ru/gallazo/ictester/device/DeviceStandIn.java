/*
 * Starts the two processes that a Device test talks to and waits for each to be ready. The public
 * fields expose the temp folder, the application-side pty path and both processes, so a test can
 * kill the firmware process while socat keeps the pty alive.
 */
package ru.gallazo.ictester.device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Test fixture: socat makes a pty pair, stubs/TesterDevice.java answers on one side, and port is
 * the other side for Device.open. Its output goes to device.log in dir, which close deletes.
 */
public class DeviceStandIn implements AutoCloseable {
    public final Path dir;
    public final String port;
    public final Process socat, device;

    public DeviceStandIn() throws Exception {
        dir = Files.createTempDirectory("tester-device");
        port = dir + "/ttyApp";
        final String devicePort = dir + "/ttyDev";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + devicePort)
                .inheritIO().start();
        // socat creates the link asynchronously, and TesterDevice opens that path as soon as it
        // starts.
        waitFor(() -> new File(devicePort).exists());
        final File log = dir.resolve("device.log").toFile();
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TesterDevice.java",
                devicePort, "1.2", "104", "tester", dir + "/flash.bin")
                .redirectErrorStream(true).redirectOutput(log).start();
        // TesterDevice prints a line only after it has opened its pty, so a non-empty log means it
        // is answering.
        waitFor(() -> log.length() > 0);
    }

    private static void waitFor(BooleanSupplier ready) throws InterruptedException {
        // Gives up after 300 tries of 50 ms, about 15 s, without throwing, so the caller still
        // continues.
        for (int i = 0; i < 300 && !ready.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        device.destroy();
        socat.destroy();
        // Waits for socat to end before the folder is emptied.
        socat.onExit().join();
        for (final File file : dir.toFile().listFiles()) {
            file.delete();
        }
        dir.toFile().delete();
    }
}
