/*
 * Drives the tester over a serial port at 115200 baud. open connects and proves the device by its
 * signature, and after that each call sends one command and reads the answer. Every request goes
 * through command, which writes the bytes and requires ANSWER_OK back before any data is read with
 * read or readString. The port field is shared state guarded by the instance lock. portName is set
 * only after a good signature and is cleared by close, so isConnected reports a verified link.
 * startBootloader and a failed checkConnection both close the port.
 */
package ru.gallazo.ictester.device;

import static ru.gallazo.ictester.device.DeviceCommands.*;

import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import ru.gallazo.avrbootloader.ProgressListener;

/**
 * The tester on a serial port (see DeviceCommands). Calls that talk to the device are
 * synchronized; isConnected and getConnectedPortName only read a volatile field.
 */
public class Device {

    /**
     * Null while closed, and command refuses to run then; read relies on command having already
     * checked it.
     */
    private SerialPort port;
    /**
     * Non-null only after the signature matched, and volatile so that isConnected can read it from
     * any thread without taking the lock.
     */
    private volatile String portName;

    /**
     * Opens the port and checks the device's signature; on any failure the port is closed again.
     */
    public synchronized void open(String name, ProgressListener listener) {
        // Progress goes to 30 once the port opens, to 70 once SYNC is accepted and to 100 on a
        // good signature; on failure it stops where it got.
        listener.onProgress(0);
        try {
            port = SerialPort.getCommPort(name);
            port.setBaudRate(115200);
            // Reads block for at most 1000 ms, so a silent device makes read come back short and
            // throw instead of hanging.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1000, 0);
            if (port.openPort()) {
                listener.onProgress(30);
                // Drops stale bytes so that the first byte read is the answer to SYNC.
                port.flushIOBuffers();
                command(CMD_SYNC);
                listener.onProgress(70);
                if (new String(read(SIGNATURE.length()), StandardCharsets.US_ASCII).equals(SIGNATURE)) {
                    portName = name;
                    listener.onProgress(100);
                    return;
                }
            }
        } catch (DeviceException | RuntimeException ignored) {
        }
        // Reached on every failure: the port did not open, the signature was wrong or an exception
        // was thrown. Either way the object ends closed and not connected.
        close();
    }

    public boolean isConnected() {
        return portName != null;
    }

    public String getConnectedPortName() {
        return portName;
    }

    public synchronized void checkConnection() {
        try {
            // A failed ping closes the port instead of throwing, so callers learn the result from
            // isConnected.
            command(CMD_PING);
        } catch (DeviceException e) {
            close();
        }
    }

    public synchronized DeviceInfo getInfo() throws DeviceException {
        command(CMD_GET_INFO);
        final String version = readString();
        // The build code comes low byte first: 0x34 then 0x12 gives 0x1234, which is 4660.
        final byte[] code = read(2);
        // Java evaluates arguments left to right, so the hardware string is read after the build
        // code, in the order the device answers.
        return new DeviceInfo(version, (code[0] & 0xFF) | (code[1] & 0xFF) << 8, readString());
    }

    public synchronized void setPower(int plusPin, int minusPin) throws DeviceException {
        command(CMD_SET_POWER, plusPin, minusPin);
    }

    /**
     * The device switches to its bootloader; the port is closed for the bootloader client.
     */
    public synchronized void startBootloader() throws DeviceException {
        command(CMD_START_BOOTLOADER);
        // Closing after OK frees the port for the bootloader client and clears portName, so
        // isConnected is false afterwards.
        close();
    }

    public synchronized void close() {
        if (port != null) {
            port.closePort();
        }
        port = null;
        portName = null;
    }

    public void disconnect() {
        close();
    }

    public synchronized void cleanDeviceListeners() {
        if (port != null) {
            port.removeDataListener();
        }
    }

    private void command(int... bytes) throws DeviceException {
        if (port == null) {
            throw new DeviceException("Device not connected");
        }
        // Each value keeps only its low 8 bits; pin 40 is sent as 0x28.
        final byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) bytes[i];
        }
        if (port.writeBytes(data, data.length) != data.length) {
            throw new DeviceException("Write error");
        }
        // Any answer byte other than ANSWER_OK counts as a refusal, ANSWER_ERROR included.
        if ((read(1)[0] & 0xFF) != ANSWER_OK) {
            throw new DeviceException("Device refused command " + bytes[0]);
        }
    }

    private byte[] read(int size) throws DeviceException {
        final byte[] data = new byte[size];
        if (port.readBytes(data, size) != size) {
            throw new DeviceException("No answer from device");
        }
        return data;
    }

    private String readString() throws DeviceException {
        // The first byte is the length, from 0 to 255, and that many ASCII characters follow; for
        // example 5 and then "1.2.3".
        return new String(read(read(1)[0] & 0xFF), StandardCharsets.US_ASCII);
    }
}
