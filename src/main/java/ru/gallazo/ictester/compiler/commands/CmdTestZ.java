/*
 * TEST_Z command holding the pin numbers from its source line, in the order they were written.
 */
package ru.gallazo.ictester.compiler.commands;

import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

public class CmdTestZ extends Command {

    public final List<Integer> pins;

    public CmdTestZ(final Chip chip, final String source, final List<Integer> pins) {
        super(chip, source, CommandType.TEST_Z);
        this.pins = pins;
    }
}
