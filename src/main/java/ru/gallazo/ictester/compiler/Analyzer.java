package ru.gallazo.ictester.compiler;

import java.util.Collection;

import ru.gallazo.ictester.compiler.commands.CmdTest;
import ru.gallazo.ictester.compiler.data.Chip;
import ru.gallazo.ictester.compiler.data.PinsSet;
import ru.gallazo.ictester.utils.Logger;

/** The tester's port while a chip compiles: the DDR (driven pins), the levels (pins at 1), the last pulse. */
public class Analyzer {

    private final Chip chip;
    private final Logger logger;
    private PinsSet ddr = new PinsSet();
    private final PinsSet levels = new PinsSet();
    private String lastPulse;

    public Analyzer(final Chip chip, final Logger logger) {
        this.chip = chip;
        this.logger = logger;
    }

    public void setDdr(final PinsSet ddr) {
        this.ddr = ddr;
    }

    public void setPins(final PinsSet to0, final PinsSet to1) {
        levels.removeAll(to0);
        levels.addAll(to1);
    }

    public PinsSet getLevels() {
        return levels;
    }

    /**
     * The whole port the test expects (bit 0 = pin 1): the DDR pins' levels, then the tested pins.
     * Null unless the DDR and the tested pins are exactly the chip's pins (else CMD_TEST is used).
     */
    public Long getTestAllMask(final Collection<Integer> test0, final Collection<Integer> test1, final CmdTest cmd) {
        final PinsSet tested = new PinsSet(test0).append(test1);
        final PinsSet driven = new PinsSet(tested);
        driven.retainAll(ddr);
        if (logger != null && !driven.isEmpty()) {
            logger.log("Warning: " + cmd.getSource() + ": the tester drives pins " + driven);
        }
        final PinsSet all = new PinsSet(ddr).append(tested);
        if (all.size() != chip.pins || all.first() != 1 || all.last() != chip.pins) {
            return null;
        }
        final PinsSet expected = new PinsSet(levels);
        expected.retainAll(ddr);
        expected.removeAll(test0);
        expected.addAll(test1);
        long mask = 0;
        for (final int pin : expected) {
            mask |= 1L << (pin - 1);
        }
        return mask;
    }

    // Whether the last pulse was on this pin with this polarity; records this one.
    public boolean pulse(final boolean positive, final int pin, final int count) {
        final String pulse = (positive ? "+" : "-") + pin;
        final boolean same = pulse.equals(lastPulse);
        lastPulse = pulse;
        return same;
    }
}
