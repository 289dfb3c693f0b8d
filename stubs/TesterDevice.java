// A stand-in for the tester hardware: it answers the serial protocol of
// ru.gallazo.ictester.device.Device from its own state and, after CMD_START_BOOTLOADER, an AVR109
// bootloader over a 32 KB flash. It runs on the far side of a pseudo-terminal pair:
//   socat pty,raw,echo=0,link=/dev/ttyUSB0 pty,raw,echo=0,link=/tmp/ttyDev &
//   java stubs/TesterDevice.java /tmp/ttyDev 1.2 104 tester [flash.bin]
// The flash file is loaded when it exists and saved when the bootloader exits.
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class TesterDevice {
    static final int CMD_SYNC = 0, CMD_PING = 1, CMD_GET_INFO = 2, CMD_SET_POWER = 3, CMD_START_BOOTLOADER = 4;
    static final int OK = 0x80, ERROR = 0x81, BLOCK_SIZE = 128;

    static RandomAccessFile tty;
    static final byte[] flash = new byte[32 * 1024];
    static Path flashFile;

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/TesterDevice.java <pty> <version> <build code> <hardware>"
                    + " [<flash file>]");
            System.exit(2);
        }
        final int build = Integer.parseInt(args[2]);
        Arrays.fill(flash, (byte) 0xFF);
        if (args.length > 4) {
            flashFile = Path.of(args[4]);
            if (Files.exists(flashFile)) {
                final byte[] saved = Files.readAllBytes(flashFile);
                System.arraycopy(saved, 0, flash, 0, Math.min(saved.length, flash.length));
            }
        }
        try {
            tty = new RandomAccessFile(args[0], "rw");
            System.out.println("tester " + args[1] + " build " + build + " (" + args[3] + ") on " + args[0]);
            while (true) {
                final int cmd = read();
                if (cmd == CMD_SYNC) {
                    tty.write(OK);
                    tty.write("ICTESTER".getBytes(StandardCharsets.US_ASCII));
                } else if (cmd == CMD_PING) {
                    tty.write(OK);
                } else if (cmd == CMD_GET_INFO) {
                    tty.write(OK);
                    writeString(args[1]);
                    tty.write(new byte[] {(byte) build, (byte) (build >> 8)});
                    writeString(args[3]);
                } else if (cmd == CMD_SET_POWER) {
                    final int plus = read(), minus = read();
                    final boolean valid = plus >= 1 && plus <= 40 && minus >= 1 && minus <= 40 && plus != minus;
                    System.out.println((valid ? "power: +" : "power refused: +") + plus + " -" + minus);
                    tty.write(valid ? OK : ERROR);
                } else if (cmd == CMD_START_BOOTLOADER) {
                    tty.write(OK);
                    System.out.println("bootloader");
                    bootloader();
                    System.out.println("firmware started");
                } else {
                    tty.write(ERROR);
                }
            }
        } catch (IOException e) {
            System.out.println("port closed: " + e.getMessage());
        }
    }

    static void bootloader() throws IOException {
        int address = 0;
        while (true) {
            final int cmd = read();
            if (cmd == 'S') {
                tty.write("AVRBOOT".getBytes(StandardCharsets.US_ASCII));
            } else if (cmd == 'b') {
                tty.write(new byte[] {'Y', BLOCK_SIZE >> 8, (byte) BLOCK_SIZE});
            } else if (cmd == 'P' || cmd == 'L') {
                tty.write('\r');
            } else if (cmd == 'A') {
                address = (read() << 8 | read()) * 2;
                tty.write('\r');
            } else if (cmd == 'e') {
                Arrays.fill(flash, (byte) 0xFF);
                tty.write('\r');
            } else if (cmd == 'B' || cmd == 'g') {
                final int size = read() << 8 | read();
                // Only memory type 'F' is accepted here, whereas AVR109 also defines 'E' for
                // EEPROM in block read and write, which this stub answers with '?'.
                final boolean valid = read() == 'F' && address + size <= flash.length;
                if (cmd == 'B') {
                    final byte[] data = new byte[size];
                    tty.readFully(data);
                    if (valid) {
                        System.arraycopy(data, 0, flash, address, size);
                    }
                    tty.write(valid ? '\r' : '?');
                } else {
                    tty.write(valid ? Arrays.copyOfRange(flash, address, address + size) : new byte[] {'?'});
                }
                address += size;
            } else if (cmd == 'E') {
                if (flashFile != null) {
                    Files.write(flashFile, flash);
                }
                tty.write('\r');
                return;
            } else {
                // Other commands get '?' here, whereas AVR109 also defines commands such as 'V'
                // (software version), 's' (signature) and 'a' (auto-increment check).
                tty.write('?');
            }
        }
    }

    static int read() throws IOException {
        final int b = tty.read();
        if (b < 0) {
            throw new IOException("end of file");
        }
        return b;
    }

    static void writeString(String s) throws IOException {
        tty.write(s.length());
        tty.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
