package ru.gallazo.ictester.compiler.commands;

import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

/** CONFIG: the chip's new inputs (the pins the tester drives). */
public class CmdConfig extends Command {

    public final List<Integer> inputs;

    public CmdConfig(final Chip chip, final String source, final List<Integer> inputs) {
        super(chip, source, CommandType.CONFIG);
        this.inputs = inputs;
    }
}
