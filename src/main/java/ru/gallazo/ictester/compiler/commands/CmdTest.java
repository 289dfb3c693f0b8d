package ru.gallazo.ictester.compiler.commands;

import java.util.List;

import ru.gallazo.ictester.compiler.data.Chip;

/** TEST: the expected levels, after setting setTo0 and setTo1 (both null for a test alone). */
public class CmdTest extends Command {

    public final List<Integer> setTo0, setTo1, test0, test1;

    public CmdTest(final Chip chip, final String source, final List<Integer> setTo0, final List<Integer> setTo1,
                   final List<Integer> test0, final List<Integer> test1) {
        super(chip, source, CommandType.TEST);
        this.setTo0 = setTo0;
        this.setTo1 = setTo1;
        this.test0 = test0;
        this.test1 = test1;
    }
}
