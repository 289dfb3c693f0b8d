/*
 * Holds one compiled entry: its chip, source line, name and data values, plus five option flags
 * that start false and are set later through setters. The two shorter constructors chain to the
 * list form. The name-only form starts with an empty ArrayList, and the varargs form boxes its
 * ints into a list.
 */
package ru.gallazo.ictester.compiler.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A compiled command (an empty name marks a chip) with the optimization options it was compiled under. */
public class CommandData {

    public final Chip chip;
    public final String source;
    public final String name;
    public final List<Integer> data;

    private boolean optimizeSet, optimizeTest, optimizeSetAndTest, optimizeLastPulse, optimizeLastPulseAndTest;

    public CommandData(final Chip chip, final String source, final String name) {
        // The list is a mutable ArrayList, so values can be added after construction.
        this(chip, source, name, new ArrayList<>());
    }

    /**
     * E.g. (chip, src, name, 1, 2) gives data [1, 2].
     */
    public CommandData(final Chip chip, final String source, final String name, final int... args) {
        this(chip, source, name, Arrays.stream(args).boxed().collect(Collectors.toList()));
    }

    public CommandData(final Chip chip, final String source, final String name, final List<Integer> data) {
        this.chip = chip;
        this.source = source;
        this.name = name;
        this.data = data;
    }

    /**
     * 1 plus the number of data values, e.g. data [2, 5] gives 3.
     */
    public int getSize() {
        return 1 + data.size();
    }

    public boolean isOptimizeSet() {
        return optimizeSet;
    }

    public void setOptimizeSet(final boolean optimizeSet) {
        this.optimizeSet = optimizeSet;
    }

    public boolean isOptimizeTest() {
        return optimizeTest;
    }

    public void setOptimizeTest(final boolean optimizeTest) {
        this.optimizeTest = optimizeTest;
    }

    public boolean isOptimizeSetAndTest() {
        return optimizeSetAndTest;
    }

    public void setOptimizeSetAndTest(final boolean optimizeSetAndTest) {
        this.optimizeSetAndTest = optimizeSetAndTest;
    }

    public boolean isOptimizeLastPulse() {
        return optimizeLastPulse;
    }

    public void setOptimizeLastPulse(final boolean optimizeLastPulse) {
        this.optimizeLastPulse = optimizeLastPulse;
    }

    public boolean isOptimizeLastPulseAndTest() {
        return optimizeLastPulseAndTest;
    }

    public void setOptimizeLastPulseAndTest(final boolean optimizeLastPulseAndTest) {
        this.optimizeLastPulseAndTest = optimizeLastPulseAndTest;
    }
}
