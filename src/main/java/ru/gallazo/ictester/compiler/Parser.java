/*
 * Turns one source file into chips. Each line, stripped of comments, is split into a keyword and
 * arguments. CHIP opens a chip, header keywords fill its pin lists, other keywords become
 * commands, and END closes it once PINS is set. file and lineNo are shared with error, so every
 * ParseException names the current line. parse resets them, so one Parser can read files one after
 * another.
 */
package ru.gallazo.ictester.compiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.gallazo.ictester.compiler.commands.CmdCheckInputs;
import ru.gallazo.ictester.compiler.commands.CmdConfig;
import ru.gallazo.ictester.compiler.commands.CmdOptions;
import ru.gallazo.ictester.compiler.commands.CmdPower;
import ru.gallazo.ictester.compiler.commands.CmdPulse;
import ru.gallazo.ictester.compiler.commands.CmdSet;
import ru.gallazo.ictester.compiler.commands.CmdTest;
import ru.gallazo.ictester.compiler.commands.CmdTestOC;
import ru.gallazo.ictester.compiler.commands.CmdTestZ;
import ru.gallazo.ictester.compiler.commands.Command;
import ru.gallazo.ictester.compiler.commands.CommandType;
import ru.gallazo.ictester.compiler.data.Chip;

/** Reads chip test sources: CHIP name, header lines, commands, END; one a line, # comments. */
public class Parser {

    private static final List<String> OPTIONS = List.of("SET", "TEST", "LAST_PULSE", "SET_AND_TEST", "LAST_PULSE_AND_TEST");

    private String file;
    private int lineNo;

    public List<Chip> parse(final String path) throws IOException, ParseException {
        file = path;
        lineNo = 0;
        final List<Chip> chips = new ArrayList<>();
        Chip chip = null;
        int chipLine = 0;
        for (final String text : Files.readAllLines(Path.of(path))) {
            lineNo++;
            final String line = text.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            // Spaces are added around the arrow, so "TEST 1=1->3=0" splits into TEST, 1=1, ->,
            // 3=0.
            final String[] tokens = line.replace("->", " -> ").split("\\s+");
            final String key = tokens[0];
            final List<String> args = Arrays.asList(tokens).subList(1, tokens.length);
            if (chip == null) {
                if (!key.equals("CHIP")) {
                    throw error("CHIP expected");
                }
                // Drops the four letters of CHIP and keeps the rest, inner spaces included, e.g.
                // "CHIP 74 LS00" gives "74 LS00".
                chip = new Chip(line.substring(4).trim());
                chipLine = lineNo;
                continue;
            }
            switch (key) {
                case "CHIP":
                    // A second CHIP before END means the open chip was never closed.
                    throw error("END expected");
                case "END":
                    count(args, 0, 0);
                    // An explicit PINS 0 is rejected here as well, since it leaves pins at 0.
                    if (chip.pins == 0) {
                        throw error("PINS expected");
                    }
                    chips.add(chip);
                    chip = null;
                    break;
                case "PINS":
                    // header is checked before the argument count, so a late PINS line fails on
                    // position first.
                    header(chip);
                    count(args, 1, 1);
                    chip.pins = num(args.get(0));
                    break;
                case "VCC":
                    header(chip).powerPlus.addAll(pins(args));
                    break;
                case "GND":
                    header(chip).powerMinus.addAll(pins(args));
                    break;
                case "INPUTS":
                    header(chip).initInputs.addAll(pins(args));
                    break;
                case "PULLUP":
                    header(chip).pullUpOutputs.addAll(pins(args));
                    break;
                default:
                    // Unknown keywords also come here; command throws for them.
                    chip.commands.add(command(chip, line, key, args));
            }
        }
        if (chip != null) {
            // Names the chip's CHIP line, not the end of the file.
            throw new ParseException(file, chipLine, "END expected for chip " + chip.name);
        }
        return chips;
    }

    private Command command(final Chip chip, final String src, final String key, final List<String> args) throws ParseException {
        switch (key) {
            case "SET":
                return new CmdSet(chip, src, levels(args, "0"), levels(args, "1"));
            case "TEST": {
                // With no arrow, indexOf returns -1, so subList(0, size) takes every argument as
                // expected levels.
                final int arrow = args.indexOf("->");
                final List<String> test = args.subList(arrow + 1, args.size());
                if (arrow < 0) {
                    return new CmdTest(chip, src, null, null, levels(test, "0"), levels(test, "1"));
                }
                final List<String> set = args.subList(0, arrow);
                return new CmdTest(chip, src, levels(set, "0"), levels(set, "1"), levels(test, "0"), levels(test, "1"));
            }
            case "PULSE":
                count(args, 1, 2);
                // Sign and pin come in one token and the count is optional, e.g. "+5 3" gives
                // positive, pin 5, count 3; a bare "+" fails in num.
                return new CmdPulse(chip, src, sign(args.get(0)), num(args.get(0).substring(1)), args.size() > 1 ? num(args.get(1)) : 1);
            case "POWER":
                count(args, 1, 1);
                return new CmdPower(chip, src, sign(args.get(0)), num(args.get(0).substring(1)));
            case "CONFIG":
                return new CmdConfig(chip, src, pins(args));
            case "CHECK_INPUTS":
                return new CmdCheckInputs(chip, src, pins(args));
            case "TEST_OC":
                return new CmdTestOC(chip, src, pins(args));
            case "TEST_Z":
                return new CmdTestZ(chip, src, pins(args));
            case "OPTIONS": {
                final Boolean[] values = new Boolean[OPTIONS.size()];
                for (final String arg : args) {
                    // Each token must be exactly name=on or name=off, e.g. TEST=off sets values[1]
                    // to false; a repeated name keeps its last value.
                    final String[] pair = arg.split("=", -1);
                    final int i = OPTIONS.indexOf(pair[0]);
                    if (pair.length != 2 || i < 0 || !pair[1].matches("on|off")) {
                        throw error("bad option: " + arg);
                    }
                    values[i] = pair[1].equals("on");
                }
                // Options the line leaves out stay null.
                return new CmdOptions(chip, src, values[0], values[1], values[2], values[3], values[4]);
            }
            case "EXIT":
                count(args, 0, 0);
                return new Command(chip, src, CommandType.EXIT);
            default:
                throw error("unknown keyword: " + key);
        }
    }

    private Chip header(final Chip chip) throws ParseException {
        // Header lines are allowed only before the chip's first command.
        if (!chip.commands.isEmpty()) {
            throw error("header line after the chip's first command");
        }
        return chip;
    }

    private void count(final List<String> args, final int min, final int max) throws ParseException {
        if (args.size() < min || args.size() > max) {
            throw error("wrong number of arguments");
        }
    }

    // The pins of the pin=level pairs with this level.
    private List<Integer> levels(final List<String> args, final String level) throws ParseException {
        final List<Integer> result = new ArrayList<>();
        for (final String arg : args) {
            final String[] pair = arg.split("=", -1);
            // Every token must be pin=0 or pin=1; SET scans the list once per level, so a bad
            // token fails on the first scan.
            if (pair.length != 2 || !pair[1].matches("[01]")) {
                throw error("pin=0 or pin=1 expected: " + arg);
            }
            if (pair[1].equals(level)) {
                result.add(num(pair[0]));
            }
        }
        return result;
    }

    private List<Integer> pins(final List<String> args) throws ParseException {
        final List<Integer> result = new ArrayList<>();
        for (final String arg : args) {
            result.add(num(arg));
        }
        return result;
    }

    private boolean sign(final String arg) throws ParseException {
        // Only the first character is checked here; the caller parses the rest with num.
        if (!arg.matches("[+-].*")) {
            throw error("+ or - expected: " + arg);
        }
        return arg.startsWith("+");
    }

    private int num(final String s) throws ParseException {
        // With 1 to 9 digits the value is at most 999999999, so parseInt cannot overflow. Signs
        // are refused; zero and leading zeros pass.
        if (!s.matches("\\d{1,9}")) {
            throw error("bad number: " + s);
        }
        return Integer.parseInt(s);
    }

    private ParseException error(final String message) {
        return new ParseException(file, lineNo, message);
    }
}
