package ru.gallazo.ictester.device;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceTest {

    @Test
    void talksToDeviceUntilItIsGone() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn()) {
            final Device device = new Device();
            final List<Float> progress = new ArrayList<>();
            device.open(standIn.port, progress::add);
            assertTrue(device.isConnected());
            assertEquals(100f, progress.get(progress.size() - 1));

            final DeviceInfo info = device.getInfo();
            assertEquals("1.2", info.version);
            assertEquals(104, info.buildCode);
            assertEquals("tester", info.hardware);

            device.setPower(40, 20);
            assertThrows(DeviceException.class, () -> device.setPower(7, 7));

            device.checkConnection();
            assertTrue(device.isConnected());
            standIn.device.destroy();
            standIn.device.waitFor();
            device.checkConnection();
            assertFalse(device.isConnected());
            assertNull(device.getConnectedPortName());

            device.open(standIn.port, p -> {});
            assertFalse(device.isConnected());
        }
    }
}
