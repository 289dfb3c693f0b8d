/*
 * load reads a library file and resolves each listed path against the library's own folder. Paths
 * accumulate across load calls. parse then reads the files in listing order, each with a new
 * Parser, and joins their chips.
 */
package ru.gallazo.ictester.compiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

/** A .icl library: chip source files, one path a line relative to the library; # starts a comment. */
public class ChipsLibrary {

    private final List<String> files = new ArrayList<>();

    public void load(final String path) throws IOException {
        for (final String line : Files.readAllLines(Path.of(path))) {
            // Text from # to the line's end is removed, so a line holding only a comment is
            // skipped.
            final String file = line.replaceAll("#.*", "").trim();
            if (!file.isEmpty()) {
                files.add(Path.of(path).resolveSibling(file).toString());
            }
        }
    }

    public List<Chip> parse() throws IOException, ParseException {
        final List<Chip> chips = new ArrayList<>();
        for (final String file : files) {
            chips.addAll(new Parser().parse(file));
        }
        return chips;
    }
}
