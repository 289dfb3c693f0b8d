/*
 * Runs a serial programming session. open sets the port and blockSize, reads the bootloader's id
 * and block-mode reply, and enters programming mode, so it must succeed before any other call. The
 * transfer methods then send commands, and close leaves programming mode and closes the port. Each
 * step reports an operation to the listener, and transfers also report percent progress.
 */
package ru.gallazo.avrbootloader;

import static ru.gallazo.avrbootloader.BootloaderListener.Operation.*;

import java.io.IOException;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Client of the AVR109 bootloader protocol: flash erase, block write and block read.
 */
public class AvrBootloader {

    private final String portName;
    private final BootloaderListener listener;
    private SerialPort port;
    private int blockSize;

    public AvrBootloader(String portName, BootloaderListener listener) {
        this.portName = portName;
        this.listener = listener;
    }

    public void open() throws IOException {
        listener.onOperation(INIT);
        port = SerialPort.getCommPort(portName);
        port.setBaudRate(115200);
        // a chip erase takes a while
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
        if (!port.openPort()) {
            throw new IOException("Can't open " + portName);
        }
        try {
            send('S');
            // The id bytes are read only to drain the reply.
            read(7); // software id
            send('b');
            final byte[] block = read(3);
            if (block[0] != 'Y') {
                throw new IOException("Bootloader has no block mode");
            }
            // Big-endian, e.g. bytes 0x00 0x80 give 128.
            blockSize = (block[1] & 0xFF) << 8 | block[2] & 0xFF;
            send('P');
            ack();
        } catch (IOException e) {
            // The port is closed before rethrowing, so a failed open does not leave it open.
            port.closePort();
            throw e;
        }
        listener.onOperation(CONNECTED);
    }

    public void eraseFlash() throws IOException {
        listener.onOperation(ERASE_FLASH);
        send('e');
        ack();
    }

    /**
     * Writes from address 0; an odd size is padded with 0xFF to whole words.
     */
    public void writeFlash(byte[] data) throws IOException {
        listener.onOperation(WRITE_FLASH);
        // Since + binds tighter than &, this rounds the length up to even, e.g. 5 becomes 6 and 6
        // stays 6.
        final byte[] words = Arrays.copyOf(data, data.length + 1 & ~1);
        if (words.length > data.length) {
            // copyOf pads with 0, so an odd size gets its one extra byte set to 0xFF.
            words[data.length] = (byte) 0xFF;
        }
        // The address is set once; successive blocks follow on from 0.
        setAddress();
        for (int pos = 0; pos < words.length; pos += blockSize) {
            final int size = Math.min(blockSize, words.length - pos);
            // Block size goes high byte then low byte, e.g. 256 becomes 1, 0.
            send('B', size >> 8, size, 'F');
            write(Arrays.copyOfRange(words, pos, pos + size));
            ack();
            // E.g. 1000 bytes in blocks of 256 report 25.6, 51.2, 76.8 and then 100.
            listener.onProgress(100f * (pos + size) / words.length);
        }
    }

    public byte[] readFlash(int size) throws IOException {
        listener.onOperation(READ_FLASH);
        final byte[] words = new byte[size + 1 & ~1];
        setAddress();
        for (int pos = 0; pos < words.length; pos += blockSize) {
            final int n = Math.min(blockSize, words.length - pos);
            // No ack follows; the reply is the n data bytes themselves.
            send('g', n >> 8, n, 'F');
            System.arraycopy(read(n), 0, words, pos, n);
            listener.onProgress(100f * (pos + n) / words.length);
        }
        return Arrays.copyOf(words, size);
    }

    /**
     * Leaves programming mode and the bootloader, which starts the firmware.
     */
    public void close() {
        listener.onOperation(CLOSE);
        // IOExceptions here are printed, not thrown, so the port is still closed and DISCONNECTED
        // is still reported.
        try {
            send('L');
            ack();
            send('E');
            ack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        port.closePort();
        listener.onOperation(DISCONNECTED);
    }

    private void setAddress() throws IOException {
        send('A', 0, 0);
        ack();
    }

    private void send(int... bytes) throws IOException {
        final byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps only the low 8 bits of each value.
            data[i] = (byte) bytes[i];
        }
        write(data);
    }

    private void write(byte[] data) throws IOException {
        if (port.writeBytes(data, data.length) != data.length) {
            throw new IOException("Bootloader write error");
        }
    }

    private byte[] read(int size) throws IOException {
        final byte[] data = new byte[size];
        if (port.readBytes(data, size) != size) {
            throw new IOException("No answer from bootloader");
        }
        return data;
    }

    private void ack() throws IOException {
        // Every acknowledgement must be a single carriage return byte.
        if (read(1)[0] != '\r') {
            throw new IOException("Bootloader refused the command");
        }
    }
}
