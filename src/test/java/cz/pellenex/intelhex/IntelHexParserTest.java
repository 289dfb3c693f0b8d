/*
 * Runs IntelHexParser on literal records and records each listener call as "hex address:hex data",
 * or as "eof". Comparing these lists checks address handling, and the error tests check the
 * message that names the failing line.
 */
package cz.pellenex.intelhex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntelHexParserTest {

    /**
     * Each data call records its absolute address and bytes, and eof adds "eof", so the call order
     * is checked as well.
     */
    private static List<String> parse(String hex) throws IOException {
        final List<String> events = new ArrayList<>();
        final IntelHexParser parser = new IntelHexParser(new ByteArrayInputStream(hex.getBytes()));
        parser.setDataListener(new DataListener() {
            @Override
            public void data(int address, byte[] data) {
                events.add(Integer.toHexString(address) + ":" + HexFormat.of().formatHex(data));
            }

            @Override
            public void eof() {
                events.add("eof");
            }
        });
        parser.parse();
        return events;
    }

    @Test
    void addressRecordsGiveAbsoluteAddresses() throws IOException {
        // The type 02 record sets the base 0x1234 × 16 = 0x12340, so data at offset 4 lands at
        // 12344. The type 04 record sets the upper bits to 0x0002, so offset 0x100 gives 20100.
        // The type 03 record adds no event.
        assertEquals(List.of("10:0102", "12344:aa", "20100:bb", "eof"), parse(":020010000102EB\n:020000021234B6\n"
                + ":01000400AA51\n:020000040002F8\n:01010000BB43\n:0400000300000000F9\n:00000001FF\n"));
    }

    @Test
    void badLinesThrowNamingTheLine() {
        assertEquals("Intel HEX line 2: bad checksum",
                assertThrows(IOException.class, () -> parse(":020010000102EB\n:01000400AA52\n")).getMessage());
        // The record says 2 data bytes but holds 1.
        assertEquals("Intel HEX line 1: malformed record",
                assertThrows(IOException.class, () -> parse(":0200100001EB\n")).getMessage());
        // The input ends without a type 01 record, and the error names the last line read.
        assertEquals("Intel HEX line 1: no end of file record",
                assertThrows(IOException.class, () -> parse(":020010000102EB\n")).getMessage());
    }
}
