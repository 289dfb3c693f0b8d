/*
 * Holds one OPTIONS line as five flags: true for on, false for off, null when the line leaves that
 * option out. Parser passes them in the order SET, TEST, LAST_PULSE, SET_AND_TEST,
 * LAST_PULSE_AND_TEST.
 */
package ru.gallazo.ictester.compiler.commands;

import ru.gallazo.ictester.compiler.data.Chip;

/** OPTIONS: the chip's own optimization options; null leaves the compiler's setting. */
public class CmdOptions extends Command {

    public final Boolean optimizeCmdSet, optimizeCmdTest, optimizeCmdLastPulse, optimizeSetAndTest, optimizeLastPulseAndTest;

    public CmdOptions(final Chip chip, final String source, final Boolean optimizeCmdSet, final Boolean optimizeCmdTest,
                      final Boolean optimizeCmdLastPulse, final Boolean optimizeSetAndTest, final Boolean optimizeLastPulseAndTest) {
        super(chip, source, CommandType.OPTIONS);
        this.optimizeCmdSet = optimizeCmdSet;
        this.optimizeCmdTest = optimizeCmdTest;
        this.optimizeCmdLastPulse = optimizeCmdLastPulse;
        this.optimizeSetAndTest = optimizeSetAndTest;
        this.optimizeLastPulseAndTest = optimizeLastPulseAndTest;
    }
}
