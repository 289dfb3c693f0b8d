/*
 * Mutable holder filled by Parser: name from CHIP, pins from PINS (0 until set), four pin lists
 * from VCC, GND, INPUTS and PULLUP, then commands in order.
 */
package ru.gallazo.ictester.compiler.data;

import java.util.ArrayList;
import java.util.List;

import ru.gallazo.ictester.compiler.commands.Command;

/** A chip test as parsed: pins are 1-based chip pins. */
public class Chip {

    public String name;
    public int pins;
    public List<Integer> initInputs = new ArrayList<>();
    public List<Integer> powerPlus = new ArrayList<>();
    public List<Integer> powerMinus = new ArrayList<>();
    public List<Integer> pullUpOutputs = new ArrayList<>();
    public List<Command> commands = new ArrayList<>();

    public Chip(final String name) {
        this.name = name;
    }
}
