/*
 * TEST_OC command holding the pin numbers from its source line, in the order they were written.
 */
package ru.gallazo.ictester.compiler.commands;

import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

public class CmdTestOC extends Command {

    public final List<Integer> pins;

    public CmdTestOC(final Chip chip, final String source, final List<Integer> pins) {
        super(chip, source, CommandType.TEST_OC);
        this.pins = pins;
    }
}
