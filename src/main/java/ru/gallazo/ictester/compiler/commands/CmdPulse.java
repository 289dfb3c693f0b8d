/*
 * PULSE command: the sign and pin from the first argument, e.g. -3 gives positive false and pin 3,
 * and count from the second argument, 1 by default.
 */
package ru.gallazo.ictester.compiler.commands;

import ru.gallazo.ictester.compiler.data.Chip;

public class CmdPulse extends Command {

    public final boolean positive;
    public final int pin;
    public final int count;

    public CmdPulse(final Chip chip, final String source, final boolean positive, final int pin, final int count) {
        super(chip, source, CommandType.PULSE);
        this.positive = positive;
        this.pin = pin;
        this.count = count;
    }
}
