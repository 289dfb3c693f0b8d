package ru.gallazo.ictester.compiler.commands;

import ru.gallazo.ictester.compiler.data.Chip;

/** A command of a chip test; its source is the line it was read from. EXIT has no other data. */
public class Command {

    public final CommandType type;
    public final Chip chip;
    private final String source;

    public Command(final Chip chip, final String source, final CommandType type) {
        this.chip = chip;
        this.source = source;
        this.type = type;
    }

    public String getSource() {
        return source;
    }
}
