/*
 * Reads the stream as ASCII lines. decode checks each record's framing and checksum, and parse
 * then dispatches on the type byte. The current base address is carried from one record to the
 * next. Every error becomes an IOException carrying the 1-based line number.
 */
package cz.pellenex.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Intel HEX reader: data (00), end of file (01), extended segment (02) and extended linear (04)
 * address records; other records are skipped. Data goes to the listener with absolute addresses.
 */
public class IntelHexParser {

    private final BufferedReader reader;
    /**
     * Must be set before parse, which calls it without a null check.
     */
    private DataListener listener;

    public IntelHexParser(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    public void parse() throws IOException {
        // Stays 0 until a type 02 or 04 record sets it.
        int base = 0;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            // Blank lines are skipped but still counted, so error line numbers match the file.
            if (line.isBlank()) continue;
            final byte[] record = decode(line.trim(), lineNumber);
            final int length = record[0] & 0xFF;
            // decode guarantees the record is length plus 5 bytes, so this range is in bounds and
            // leaves out the trailing checksum.
            final byte[] data = Arrays.copyOfRange(record, 4, 4 + length);
            switch (record[3]) {
                case 0:
                    // The big-endian 16-bit offset is added to the base, e.g. base 0x10000 and
                    // offset 0x0100 give 0x10100.
                    listener.data(base + ((record[1] & 0xFF) << 8 | record[2] & 0xFF), data);
                    break;
                case 1:
                    listener.eof();
                    return;
                case 2:
                case 4:
                    if (length != 2) throw error(lineNumber, "bad address record");
                    // The two data bytes form a big-endian value, e.g. 0x12 0x34 gives 0x12340 for
                    // type 02 (shift 4) and 0x12340000 for type 04 (shift 16).
                    base = ((data[0] & 0xFF) << 8 | data[1] & 0xFF) << (record[3] == 2 ? 4 : 16);
                    break;
                default:
                    break;
            }
        }
        // Reached only when the stream ends without a type 01 record.
        throw error(lineNumber, "no end of file record");
    }

    // The record's bytes: length, address (2), type, data, checksum.
    private static byte[] decode(String line, int lineNumber) throws IOException {
        byte[] record = null;
        if (line.startsWith(":")) {
            try {
                // Starts at index 1 to skip the colon.
                record = HexFormat.of().parseHex(line, 1, line.length());
            } catch (IllegalArgumentException e) {
                // not hex digits, or an odd count
            }
        }
        // The short-circuit length check comes before record[0] is read; e.g. ":00000001FF" gives
        // 5 bytes, and 0 + 5 = 5.
        if (record == null || record.length < 5 || record.length != (record[0] & 0xFF) + 5) {
            throw error(lineNumber, "malformed record");
        }
        // Bytes are summed signed, but only the low 8 bits are compared; for ":00000001FF" the sum
        // is 0+0+0+1+(-1) = 0.
        int sum = 0;
        for (final byte b : record) {
            sum += b;
        }
        if ((sum & 0xFF) != 0) throw error(lineNumber, "bad checksum");
        return record;
    }

    private static IOException error(int lineNumber, String message) {
        return new IOException("Intel HEX line " + lineNumber + ": " + message);
    }
}
