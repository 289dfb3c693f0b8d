/*
 * Checks the full firmware path against the device on standIn.port. Device.startBootloader must
 * release the port. AvrBootloader then erases, writes 301 random bytes and reads them back,
 * reporting its operations in order and ending at 100% progress. The flash.bin file in standIn.dir
 * must hold the data followed by 0xFF. Finally Device must be able to connect again on the same
 * port.
 */
package ru.gallazo.avrbootloader;

import static org.junit.jupiter.api.Assertions.*;
import static ru.gallazo.avrbootloader.BootloaderListener.Operation.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import ru.gallazo.avrbootloader.BootloaderListener.Operation;
import ru.gallazo.ictester.device.Device;
import ru.gallazo.ictester.device.DeviceStandIn;

class AvrBootloaderTest {

    @Test
    void writesFlashThroughBootloader() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn()) {
            final Device device = new Device();
            device.open(standIn.port, p -> {});
            device.startBootloader();
            // startBootloader leaves the device closed, so the bootloader can open the same port.
            assertFalse(device.isConnected());

            final List<Operation> operations = new ArrayList<>();
            final float[] progress = new float[1];
            final AvrBootloader loader = new AvrBootloader(standIn.port, new BootloaderListener() {
                public void onOperation(Operation op) {
                    operations.add(op);
                }

                public void onProgress(float procent) {
                    progress[0] = procent;
                }
            });
            // 301 is an odd size, so the last part of the write is a partial one.
            final byte[] data = new byte[301];
            // A fixed seed makes the data the same on every run.
            new Random(1).nextBytes(data);
            loader.open();
            loader.eraseFlash();
            loader.writeFlash(data);
            // Progress must reach exactly 100 at the end of the write.
            assertEquals(100f, progress[0]);
            assertArrayEquals(data, loader.readFlash(data.length));
            loader.close();
            assertEquals(List.of(INIT, CONNECTED, ERASE_FLASH, WRITE_FLASH, READ_FLASH, CLOSE, DISCONNECTED), operations);
            final byte[] flash = Files.readAllBytes(standIn.dir.resolve("flash.bin"));
            assertArrayEquals(data, Arrays.copyOf(flash, data.length));
            // The byte just past the data must still be 0xFF, so the write went no further than
            // the data.
            assertEquals((byte) 0xFF, flash[data.length]);

            // Reopening must succeed after the bootloader closes, showing the port was released.
            device.open(standIn.port, p -> {});
            assertTrue(device.isConnected());
            device.close();
        }
    }
}
