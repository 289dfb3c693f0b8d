/*
 * Exercises the chip-description parser and the compiler together. Each source is written into the
 * JUnit temp folder, parsed into Chip objects and compiled, and the emitted commands are flattened
 * to name[data] strings for comparison. The tests cover the library-to-C entry point, command
 * choice and merging, options scoped to one chip, pulse encodings, pin range checks, and parser
 * messages that carry the file and line.
 */
package ru.gallazo.ictester.compiler;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.gallazo.ictester.compiler.data.Chip;

class CompilerTest {

    // DIP-4: pins 1, 2, 4 are driven (the DDR), pin 3 is the only output.
    private static final String HEAD = "CHIP T\nPINS 4\nVCC 4\nGND 2\nINPUTS 1\n";

    @TempDir
    Path dir;

    /**
     * A new temp file name per call keeps several parses in one test from overwriting each other.
     */
    private List<Chip> parse(final String src) throws Exception {
        final Path file = Files.createTempFile(dir, "chip", ".txt");
        Files.writeString(file, src);
        return new Parser().parse(file.toString());
    }

    // The commands between CMD_INIT and CMD_END, with their data.
    private String run(final Compiler compiler, final String body) throws Exception {
        // The appended END closes the chip that HEAD opens.
        compiler.compile(parse(HEAD + body + "\nEND\n"));
        final List<String> out = compiler.getData().stream().map(c -> c.name + c.data).collect(Collectors.toList());
        // Drops the first two entries and the last one, so only the body commands of the chip are
        // joined.
        return String.join(" ", out.subList(2, out.size() - 1));
    }

    @Test
    void mainWritesDataAndList() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "# NAND\nCHIP 74 00\nPINS 14\nVCC 14\nGND 7\nINPUTS 1 2\nPOWER +14\n"
                + "TEST 1=1 2=1 -> 3=0\nEND\n");
        Files.writeString(dir.resolve("b.txt"), HEAD + "PULSE +1 3\nTEST 3=1\nEND\n");
        final Path lib = dir.resolve("lib.icl");
        // The library lists chip files by name. Its # comment line and blank line must not count
        // as chips, since two chips are expected.
        Files.writeString(lib, "# two chips\na.txt\n\nb.txt\n");
        final Path out = dir.resolve("out.c"), list = dir.resolve("list.txt");

        // Arguments are the library, the C output, the suffix that appears in CHIPS_COUNT_A, and
        // the chip list file.
        Compiler.main(new String[] {lib.toString(), out.toString(), "_A", list.toString()});

        final ChipsLibrary library = new ChipsLibrary();
        library.load(lib.toString());
        final Compiler compiler = new Compiler();
        compiler.compile(library.parse());
        final String c = Files.readString(out);
        assertTrue(c.contains("#define CHIPS_COUNT_A 2\n"));
        // Takes the initializer text between "PROGMEM = {" (11 characters) and the first "};" and
        // strips // comments. Its comma count is then compared with the byte size of a separate
        // compile of the same library.
        final String array = c.substring(c.indexOf("PROGMEM = {") + 11, c.indexOf("};")).replaceAll("//.*", "");
        assertEquals(compiler.getDataSize(), array.split(",").length);
        // The name "74 00" is expected in the array as characters without its space, followed by a
        // 0 terminator.
        assertTrue(array.contains("'7', '4', '0', '0', 0,"));
        // The list holds one line per chip: its name, then DIP- and the pin count.
        assertEquals(List.of("74 00 DIP-14", "T DIP-4"), Files.readAllLines(list));
    }

    @Test
    void singlePinSet() throws Exception {
        // A SET that changes one pin gives the single-pin CMD_SET_TO_1. Setting two pins gives one
        // CMD_SET_ALL_16 with two bytes. With setOptimizeCmdSet(false), the same line becomes
        // CMD_SET_16 with four bytes.
        assertEquals("CMD_SET_TO_1[1] CMD_SET_ALL_16[253, 191]", run(new Compiler(), "SET 1=1\nSET 1=1 3=0"));
        final Compiler noSetAll = new Compiler();
        noSetAll.setOptimizeCmdSet(false);
        assertEquals("CMD_SET_TO_0[1] CMD_SET_16[2, 64, 1, 128]", run(noSetAll, "SET 1=0\nSET 1=1 3=0"));
    }

    @Test
    void testAllNeedsEveryOutputTested() throws Exception {
        final List<String> log = new ArrayList<>();
        final Compiler compiler = new Compiler(log::add);
        // TEST 3=1 covers the only output, so it becomes CMD_TEST_ALL_16. TEST 1=1 leaves pin 3
        // unchecked, so it stays CMD_TEST_16, and testing the driven pin 1 only logs a warning.
        assertEquals("CMD_SET_TO_1[1] CMD_TEST_ALL_16[253, 255] CMD_TEST_16[0, 0, 1, 0]",
                run(compiler, "SET 1=1\nTEST 3=1\nTEST 1=1"));
        assertEquals(List.of("Warning: TEST 1=1: the tester drives pins [1]"), log);
    }

    @Test
    void pulseForms() throws Exception {
        // +1 comes out as 129 and -1 as 1. A pulse equal to the previous one becomes
        // CMD_LAST_PULSE, and counts become repeats after the first pulse. For example, +1 300
        // gives CMD_PULSE then CMD_REPEAT_PULSE_2[43, 1], which is 299 with the low byte first (43
        // + 1*256). The following +1 256 needs no CMD_PULSE and gives [0, 1].
        assertEquals("CMD_PULSE[129] CMD_LAST_PULSE[] CMD_PULSE[1] CMD_LAST_PULSE[] CMD_REPEAT_PULSE_1[5] "
                + "CMD_PULSE[129] CMD_REPEAT_PULSE_2[43, 1] CMD_REPEAT_PULSE_2[0, 1] CMD_PULSE[1] CMD_REPEAT_PULSE_1[2]",
                run(new Compiler(), "PULSE +1\nPULSE +1\nPULSE -1 2\nPULSE -1 5\nPULSE +1 300\nPULSE +1 256\nPULSE -1 3"));
    }

    @Test
    void optionsApplyToTheirChipOnly() throws Exception {
        final Compiler compiler = new Compiler();
        // Two chips in one source. Only the second one turns off the SET and SET_AND_TEST merges,
        // so only its TEST splits into CMD_SET_16 and CMD_TEST_ALL_16.
        compiler.compile(parse(HEAD + "TEST 1=1 -> 3=0\nEND\n" + HEAD + "OPTIONS SET=off SET_AND_TEST=off\nTEST 1=1 -> 3=0\nEND\n"));
        assertEquals(List.of("CMD_SET_ALL_AND_TEST_16", "CMD_SET_16", "CMD_TEST_ALL_16"), compiler.getData().stream()
                .map(c -> c.name).filter(n -> n.startsWith("CMD_SET") || n.startsWith("CMD_TEST")).collect(Collectors.toList()));
    }

    @Test
    void optimizeMerges() throws Exception {
        // TEST with -> sets and checks in one command. A TEST right after a repeated pulse merges
        // into CMD_LAST_PULSE_AND_TEST_16, while the final TEST stays on its own.
        assertEquals("CMD_SET_ALL_AND_TEST_16[253, 191, 253, 191] CMD_PULSE[129] "
                + "CMD_LAST_PULSE_AND_TEST_16[253, 255] CMD_TEST_ALL_16[253, 191]",
                run(new Compiler(), "TEST 1=1 -> 3=0\nPULSE +1\nPULSE +1\nTEST 3=1\nTEST 3=0"));
    }

    @Test
    void pinOutOfRange() throws Exception {
        final Exception e = assertThrows(RuntimeException.class, () -> run(new Compiler(), "SET 1=1 5=1"));
        // Pin 5 exceeds the 4 pins from PINS, and the error is raised as an unchecked exception
        // rather than a ParseException.
        assertEquals("invalid pin number for DIP-4: 5", e.getMessage());
    }

    @Test
    void parseErrors() throws Exception {
        final String[][] cases = {
            {"# c\nSET 1=1\n", "2: CHIP expected"},
            {"CHIP T\nPINS 4\nset 1=1\nEND\n", "3: unknown keyword: set"},
            {"CHIP T\nPINS x4\nEND\n", "2: bad number: x4"},
            {"CHIP T\nPINS 4\nSET 1=1\nVCC 4\nEND\n", "4: header line after the chip's first command"},
            {"CHIP T\nSET 1=1\nEND\n", "3: PINS expected"},
            {"CHIP T\nPINS 4\n", "1: END expected for chip T"},
        };
        for (final String[] c : cases) {
            final Path file = Files.createTempFile(dir, "bad", ".txt");
            Files.writeString(file, c[0]);
            final ParseException e = assertThrows(ParseException.class, () -> new Parser().parse(file.toString()));
            // The full message is the file path, a colon, then the line and the text.
            assertEquals(file + ":" + c[1], e.getMessage());
        }
    }
}
