/*
 * SET command: the pins written with =0 and with =1, each in source order, e.g. 1=0 2=1 3=0 gives
 * [1, 3] and [2].
 */
package ru.gallazo.ictester.compiler.commands;

import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

public class CmdSet extends Command {

    public final List<Integer> setTo0, setTo1;

    public CmdSet(final Chip chip, final String source, final List<Integer> setTo0, final List<Integer> setTo1) {
        super(chip, source, CommandType.SET);
        this.setTo0 = setTo0;
        this.setTo1 = setTo1;
    }
}
