/*
 * Starts stubs/UpdateServer.java as a child JVM on a free port and points FirmwareDownloader at it
 * through the ictester.firmwareUrl property. It then checks the latest build, one parsed firmware
 * package and the joined release notes against the files the server reads from stubs/firmware.
 */
package ru.gallazo.ictester;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FirmwareDownloaderTest {

    @Test
    void downloadsFromUpdateServer() throws Exception {
        final int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed again at once so the
        // child server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the source file with the same JDK's launcher. stderr is merged into stdout, so the
        // readLine below returns on whatever the server prints first.
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", String.valueOf(port), "stubs/firmware").redirectErrorStream(true).start();
        try {
            // The server prints a line once it listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("ictester.firmwareUrl", "http://localhost:" + port + "/");
            // The expected 106 is the highest numeric sub-folder under stubs/firmware, which the
            // server reports at the path last.
            assertEquals(106, FirmwareDownloader.getLastVersion());

            final FirmwareDownloader.Firmware firmware = FirmwareDownloader.getFirmware(105);
            assertEquals("1.5", firmware.version);
            assertEquals(105, firmware.buildCode);
            assertEquals(Files.readString(Path.of("stubs/firmware/105/notes.txt")).trim(), firmware.notes);
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/firmware/105/tester.hex")), firmware.firmwares.get("tester.hex"));

            // 104 is missing (404) and skipped.
            final String notes = FirmwareDownloader.getFullReleaseNotes(103, 106);
            // Only builds 105 and 106 contribute, in ascending order, and each notes text is
            // followed by a blank line.
            assertEquals(firmware.notes + "\n\n" + FirmwareDownloader.getFirmware(106).notes + "\n\n", notes);
        } finally {
            System.clearProperty("ictester.firmwareUrl");
            server.destroy();
            // Waiting for the exit ensures the server process has ended before the next test runs.
            server.waitFor();
        }
    }
}
