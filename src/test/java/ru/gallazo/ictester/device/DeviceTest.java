/*
 * End-to-end tests of the device link over the pty pair. The first drives Device directly through
 * open, info, power setting and the loss of the far side. The second starts the whole Application
 * with a temporary home folder and an update URL on localhost port 1. It swaps the firmware for a
 * thread that refuses GET_INFO, then checks that connecting completes without uncaught exceptions
 * and stores the port.
 */
package ru.gallazo.ictester.device;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ru.gallazo.ictester.Application;

class DeviceTest {

    @Test
    void talksToDeviceUntilItIsGone() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn()) {
            final Device device = new Device();
            final List<Float> progress = new ArrayList<>();
            device.open(standIn.port, progress::add);
            assertTrue(device.isConnected());
            // The progress callback is expected to end at 100 after a successful open.
            assertEquals(100f, progress.get(progress.size() - 1));

            final DeviceInfo info = device.getInfo();
            assertEquals("1.2", info.version);
            // 104 is the build code passed to TesterDevice, which sends it as two bytes, low byte
            // first.
            assertEquals(104, info.buildCode);
            assertEquals("tester", info.hardware);

            device.setPower(40, 20);
            // 7 and 7 are refused because TesterDevice requires the two values to differ.
            assertThrows(DeviceException.class, () -> device.setPower(7, 7));

            device.checkConnection();
            assertTrue(device.isConnected());
            // Only the firmware process dies, while socat keeps the port, so checkConnection has
            // to notice that no answers come.
            standIn.device.destroy();
            standIn.device.waitFor();
            device.checkConnection();
            assertFalse(device.isConnected());
            assertNull(device.getConnectedPortName());

            // Reopening with nothing answering must leave the device disconnected instead of
            // throwing.
            device.open(standIn.port, p -> {});
            assertFalse(device.isConnected());
        }
    }

    @Test
    void connectGoesOnWhenInfoIsRefused() throws Exception {
        // Application reads and saves its configuration under user.home, so that is pointed at a
        // fresh folder.
        System.setProperty("user.home", Files.createTempDirectory("ictester").toString());
        System.setProperty("ictester.firmwareUrl", "http://localhost:1/");
        Application.main(new String[0]);
        final List<Throwable> errors = new ArrayList<>();
        // Collects uncaught exceptions from any thread, such as the Swing event thread, so that
        // none can go unnoticed at the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try (DeviceStandIn standIn = new DeviceStandIn()) {
            // Firmware that refuses GET_INFO. The pty is opened before the stand-in goes, so
            // socat keeps it.
            final RandomAccessFile tty = new RandomAccessFile(standIn.dir + "/ttyDev", "rw");
            standIn.device.destroy();
            standIn.device.waitFor();
            final Thread firmware = new Thread(() -> {
                try {
                    for (int c; (c = tty.read()) >= 0;) {
                        // Answers every byte with OK except GET_INFO, which gets ERROR, and
                        // follows SYNC with the signature. Parameter bytes are also answered one
                        // by one.
                        tty.write(c == DeviceCommands.CMD_GET_INFO ? DeviceCommands.ANSWER_ERROR : DeviceCommands.ANSWER_OK);
                        if (c == DeviceCommands.CMD_SYNC) {
                            tty.write(DeviceCommands.SIGNATURE.getBytes());
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so the blocking read cannot keep the JVM alive.
            firmware.setDaemon(true);
            firmware.start();

            // Returns when the progress dialog closes; the empty task waits for its done().
            Application.getApp().connectToDevice(new JFrame(), standIn.port);
            // An empty task queued behind the connect work returns only after the events queued
            // before it have run.
            SwingUtilities.invokeAndWait(() -> {});
            assertEquals(List.of(), errors);
            assertEquals(standIn.port, Application.getApp().getConfig().serialPort);
            // Closes the port before the folder holding the pty is deleted.
            Application.getApp().getDevice().close();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            System.clearProperty("ictester.firmwareUrl");
        }
    }
}
