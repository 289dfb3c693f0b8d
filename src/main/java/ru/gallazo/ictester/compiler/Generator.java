/*
 * Writes a text file at the given path, replacing its contents. generate emits a C define of the
 * chip count and a PROGMEM byte array, one entry a line. generateList writes each chip's name and
 * DIP pin count.
 */
package ru.gallazo.ictester.compiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;
import ru.gallazo.ictester.compiler.data.CommandData;

/** Writes compiled commands as C source for the firmware, or the list of chips. */
public class Generator {

    private final String path;

    public Generator(final String path) {
        this.path = path;
    }

    // The array holds exactly Compiler.getDataSize() bytes.
    public void generate(final String suffix, final List<CommandData> data, final int chipCount) throws IOException {
        final StringBuilder sb = new StringBuilder("#define CHIPS_COUNT" + suffix + " " + chipCount + "\n\n");
        sb.append("const uint8_t CHIPS_DATA").append(suffix).append("[] PROGMEM = {\n");
        for (final CommandData cmd : data) {
            sb.append("    ");
            // An empty name marks a chip entry: its name without spaces as char literals, then a 0
            // terminator.
            if (cmd.name.isEmpty()) {
                for (final char c : cmd.chip.name.replace(" ", "").toCharArray()) {
                    // A quote or backslash gets a leading backslash so the literal stays valid C,
                    // e.g. ' becomes '\''.
                    sb.append(c == '\'' || c == '\\' ? "'\\" : "'").append(c).append("', ");
                }
                sb.append('0');
            } else {
                // The name is followed by each data value as two-digit hex, e.g. 5 becomes 0x05.
                sb.append(cmd.name);
                for (final int b : cmd.data) {
                    sb.append(String.format(", 0x%02X", b));
                }
            }
            sb.append(',');
            if (!cmd.source.isEmpty()) {
                sb.append(" // ").append(cmd.source);
            }
            sb.append('\n');
        }
        // The final 0 ends the array.
        Files.writeString(Path.of(path), sb.append("    0\n};\n"));
    }

    public void generateList(final List<Chip> chips) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (final Chip chip : chips) {
            // E.g. "7400 DIP-14".
            sb.append(chip.name).append(" DIP-").append(chip.pins).append('\n');
        }
        Files.writeString(Path.of(path), sb);
    }
}
