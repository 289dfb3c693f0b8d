/*
 * POWER command: positive is true for a + sign, and pin is the number after it, e.g. +14 gives pin
 * 14.
 */
package ru.gallazo.ictester.compiler.commands;

import ru.gallazo.ictester.compiler.data.Chip;

public class CmdPower extends Command {

    public final boolean positive;
    public final int pin;

    public CmdPower(final Chip chip, final String source, final boolean positive, final int pin) {
        super(chip, source, CommandType.POWER);
        this.positive = positive;
        this.pin = pin;
    }
}
