/*
 * Translates parsed chip test descriptions into one flat list of tester commands, with pin numbers
 * mapped onto a 40-pin socket, then merges adjacent command pairs. compile(List) clears the shared
 * command list, runs compile(Chip) for each chip, and ends with optimize. Each compile(Chip) emits
 * a header entry, the leading power and input-check commands, an initial CMD_INIT mask, the chip's
 * own commands, and CMD_END. Pin sets become socket bytes through list2mask, convertBitmask and
 * long2bytes, sized by getDataSizeForChip. Global optimisation flags can be overridden per chip by
 * OPTIONS commands; each CommandData records the flags in force when it was added, and optimize
 * checks those recorded flags.
 */
package ru.gallazo.ictester.compiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import ru.gallazo.ictester.compiler.data.CommandData;
import ru.gallazo.ictester.compiler.data.PinsSet;
import ru.gallazo.ictester.utils.Logger;

public class Compiler {

    /**
     * Global switch changed by setOptimizeCmdSet; each d-prefixed twin holds a per-chip override
     * from OPTIONS, where null means no override and the matching isOptimize getter falls back to
     * the g value.
     */
    private boolean gOptimizeCmdSet = true;
    private Boolean dOptimizeCmdSet = null;

    private boolean gOptimizeCmdTest = true;
    private Boolean dOptimizeCmdTest = null;

    private boolean gOptimizeCmdLastPulse = true;
    private Boolean dOptimizeCmdLastPulse = null;

    private boolean gOptimizeSetAndTest = true;
    private Boolean dOptimizeSetAndTest = null;

    private boolean gOptimizeLastPulseAndTest = true;
    private Boolean dOptimizeLastPulseAndTest = null;

    /**
     * Base command names; commands emitted through addCommandMask1 or addCommandMask2 get the mask
     * width appended, such as CMD_SET_ALL_24 for a 20-pin chip, and optimize reads that suffix
     * back off the name.
     */
    public static final String CMD_SET_ALL = "CMD_SET_ALL";
    public static final String CMD_SET = "CMD_SET";
    public static final String CMD_TEST = "CMD_TEST";
    public static final String CMD_TEST_ALL = "CMD_TEST_ALL";
    public static final String CMD_INIT = "CMD_INIT";
    public static final String CMD_LAST_PULSE = "CMD_LAST_PULSE";
    public static final String CMD_PULSE = "CMD_PULSE";
    public static final String CMD_REPEAT_PULSE_1 = "CMD_REPEAT_PULSE_1";
    public static final String CMD_REPEAT_PULSE_2 = "CMD_REPEAT_PULSE_2";
    public static final String CMD_TEST_OC = "CMD_TEST_OC";
    public static final String CMD_TEST_Z = "CMD_TEST_Z";
    public static final String CMD_LAST_PULSE_AND_TEST = "CMD_LAST_PULSE_AND_TEST";
    public static final String CMD_SET_ALL_AND_TEST = "CMD_SET_ALL_AND_TEST";
    public static final String CMD_POWER_PLUS = "CMD_POWER_PLUS";
    public static final String CMD_POWER_MINUS = "CMD_POWER_MINUS";
    public static final String CMD_END = "CMD_END";
    public static final String CMD_SET_TO_0 = "CMD_SET_TO_0";
    public static final String CMD_SET_TO_1 = "CMD_SET_TO_1";
    public static final String CMD_CHECK_INPUTS = "CMD_CHECK_INPUTS";
    public static final String CMD_EXIT = "CMD_EXIT";

    /**
     * Output of compilation, shared by all chips, cleared only by compile(List) and edited in
     * place by optimize; getData hands out this same list.
     */
    private final List<CommandData> commands = new ArrayList<>();

    private final Logger logger;

    public Compiler() {
        logger = null;
    }

    public Compiler(final Logger logger) {
        this.logger = logger;
    }

    public void compile(final Chip chip) {
        final Analyzer analyzer = new Analyzer(chip, logger);
        // The chip's initInputs plus both power pin lists; used for the first CMD_INIT mask and to
        // seed the analyzer's direction state.
        final PinsSet inputs = new PinsSet(chip.initInputs).append(chip.powerMinus).append(chip.powerPlus);
        // An entry with an empty name marks the start of a chip; getDataSize and
        // prepareTestSizesList treat it as the chip header.
        addCommand(chip, "", "");
        // Clears overrides so that flags from an earlier chip's OPTIONS do not apply to this
        // chip's header and leading commands.
        resetDeviceOptions();

        // POWER commands are emitted before CMD_INIT and counted so the main loop can skip them.
        // Pin example: pin 14 of a 14-pin chip is index 13, mapped to 39, and sent as socket pin
        // 40.
        int skipCommandsCnt = 0;
        for (final Command cmd : chip.commands) {
            if (cmd.type == CommandType.POWER) {
                final CmdPower cmdPower = (CmdPower)cmd;
                addCommand(chip, cmd.getSource(), cmdPower.positive ? CMD_POWER_PLUS : CMD_POWER_MINUS, convertPin(cmdPower.pin - 1, chip.pins, 40)+1);
                skipCommandsCnt++;
            }
        }

        // CHECK_INPUTS commands come next, with the unused socket bits set in their mask.
        for (final Command cmd : chip.commands) {
            if (cmd.type == CommandType.CHECK_INPUTS) {
                final CmdCheckInputs cmdCheckInputs = (CmdCheckInputs)cmd;
                addCommandMask1(CMD_CHECK_INPUTS, cmd.getSource(), cmdCheckInputs.pins, chip, true);
                skipCommandsCnt++;
            }
        }

        addCommandMask1(CMD_INIT, "", inputs, chip, false);
        analyzer.setDdr(inputs);

        for (final Command cmd : chip.commands) {
            // Skips the first skipCommandsCnt commands of the list, which are the ones emitted
            // above only when every POWER and CHECK_INPUTS command precedes all other commands;
            // any that come later are handled by the cases below.
            if (skipCommandsCnt-- > 0) continue;
            switch (cmd.type) {
                case SET:
                    compileSet(chip, analyzer, (CmdSet)cmd);
                    break;

                case TEST:
                    compileTest(chip, analyzer, (CmdTest)cmd);
                    break;

                case CONFIG:
                    compileConfig(chip, analyzer, (CmdConfig)cmd);
                    break;

                case PULSE:
                    compilePulse(chip, analyzer, (CmdPulse)cmd);
                    break;

                case TEST_OC: {
                    final CmdTestOC cmdTestOC = (CmdTestOC) cmd;
                    addCommandMask1(CMD_TEST_OC, cmd.getSource(), cmdTestOC.pins, chip, false);
                }
                    break;

                case TEST_Z: {
                    final CmdTestZ cmdTestZ = (CmdTestZ) cmd;
                    addCommandMask1(CMD_TEST_Z, cmd.getSource(), cmdTestZ.pins, chip, false);
                }
                    break;

                case POWER: {
                    final CmdPower cmdPower = (CmdPower) cmd;
                    // This uses the pin count of the chip that the command itself refers to.
                    addCommand(chip, cmd.getSource(), cmdPower.positive ? CMD_POWER_PLUS : CMD_POWER_MINUS, convertPin(cmdPower.pin - 1, cmdPower.chip.pins, 40)+1);
                }
                    break;

                case OPTIONS: {
                    final CmdOptions cmdOptions = (CmdOptions)cmd;
                    // The overrides affect only commands emitted after this point, until the chip
                    // ends.
                    setupDeviceOptions(cmdOptions);
                }
                break;

                case CHECK_INPUTS: {
                    final CmdCheckInputs cmdCheckInputs = (CmdCheckInputs)cmd;
                    addCommandMask1(CMD_CHECK_INPUTS, cmd.getSource(), cmdCheckInputs.pins, chip, true);
                }
                break;

                case EXIT: {
                    addCommand(new CommandData(chip, cmd.getSource(), CMD_EXIT));
                }
                break;

                default:
                    // Any command type without a case aborts compilation.
                    throw new RuntimeException("Unknown command: " + cmd.type);
            }
        }
        addCommand(chip, "", CMD_END);
        // The chip's OPTIONS must not reach optimize, which runs after the last chip.
        resetDeviceOptions();
    }

    /**
     * Updates the analyzer with the new levels first, then picks an encoding: a single-pin command
     * when the command names exactly one pin, the full-level CMD_SET_ALL when enabled, else
     * CMD_SET with separate 0 and 1 masks.
     */
    private void compileSet(final Chip chip, final Analyzer analyzer, final CmdSet cmd) {
        final PinsSet setTo0 = new PinsSet(cmd.setTo0).append(chip.powerMinus);
        // Power-plus and pull-up output pins always go into the mask forms; the single-pin check
        // below looks only at the command's own two lists.
        final PinsSet setTo1 = new PinsSet(cmd.setTo1).append(chip.powerPlus).append(chip.pullUpOutputs);
        analyzer.setPins(setTo0, setTo1);

        // For example, setTo0 = [3] and an empty setTo1 on a 16-pin chip gives CMD_SET_TO_0 with
        // socket pin 3.
        if (cmd.setTo0.size() + cmd.setTo1.size() == 1) {
            if (!cmd.setTo0.isEmpty()) {
                final int pin40 = convertPin(cmd.setTo0.get(0) - 1, cmd.chip.pins, 40) + 1;
                addCommand(chip, cmd.getSource(), CMD_SET_TO_0, pin40);
            }
            else {
                final int pin40 = convertPin(cmd.setTo1.get(0) - 1, cmd.chip.pins, 40) + 1;
                addCommand(chip, cmd.getSource(), CMD_SET_TO_1, pin40);
            }
        }
        else if (isOptimizeCmdSet()) {
            // getLevels reflects every level the analyzer holds, not just this command's pins, and
            // the mask is sent with the unused socket bits set.
            addCommandMask1(CMD_SET_ALL, cmd.getSource(), analyzer.getLevels(), chip, true);
        }
        else {
            addCommandMask2(CMD_SET, cmd.getSource(), setTo0, setTo1, chip, false);
        }
    }

    /**
     * A test whose setTo0 is null is a plain check; otherwise it first applies its set part the
     * way compileSet's mask forms do, then emits the test.
     */
    private void compileTest(final Chip chip, final Analyzer analyzer, final CmdTest cmd) {
        if (cmd.setTo0 == null) {
            // getTestAllMask may return null, and then the two-mask CMD_TEST is used instead of
            // CMD_TEST_ALL.
            final Long optimizedMask = isOptimizeCmdTest() ? analyzer.getTestAllMask(cmd.test0, cmd.test1, cmd) : null;
            if (optimizedMask == null) {
                addCommandMask2(CMD_TEST, cmd.getSource(), cmd.test0, cmd.test1, chip, false);
            } else {
                addCommandMask1(CMD_TEST_ALL, cmd.getSource(), optimizedMask, chip, true);
            }
        }
        else {
            final PinsSet setTo0 = new PinsSet(cmd.setTo0).append(chip.powerMinus);
            final PinsSet setTo1 = new PinsSet(cmd.setTo1).append(chip.powerPlus).append(chip.pullUpOutputs);
            analyzer.setPins(setTo0, setTo1);
            if (isOptimizeCmdSet()) {
                addCommandMask1(CMD_SET_ALL, cmd.getSource(), analyzer.getLevels(), chip, true);
            } else {
                addCommandMask2(CMD_SET, cmd.getSource(), setTo0, setTo1, chip, false);
            }

            final Long optimizedMask = isOptimizeCmdTest() ? analyzer.getTestAllMask(cmd.test0, cmd.test1, cmd) : null;
            if (optimizedMask == null) {
                addCommandMask2(CMD_TEST, cmd.getSource(), cmd.test0, cmd.test1, chip, false);
            } else {
                addCommandMask1(CMD_TEST_ALL, cmd.getSource(), optimizedMask, chip, true);
            }
        }
    }

    /**
     * Emits CMD_INIT partway through the program with the command's inputs plus the power pins,
     * and updates the analyzer the same way compile does at setup.
     */
    private void compileConfig(final Chip chip, final Analyzer analyzer, final CmdConfig cmd) {
        final PinsSet inputs = new PinsSet(cmd.inputs).append(chip.powerPlus).append(chip.powerMinus);
        addCommandMask1(CMD_INIT, cmd.getSource(), inputs, chip, false);
        analyzer.setDdr(inputs);
    }

    private void compilePulse(final Chip chip, final Analyzer analyzer, final CmdPulse cmd) {
        if (cmd.count == 1) {
            // Because of short-circuit evaluation, analyzer.pulse runs only when the flag is on,
            // so the analyzer's pulse state is not updated while the optimisation is off; a true
            // result selects CMD_LAST_PULSE, which carries no pin byte.
            if (isOptimizeCmdLastPulse() && analyzer.pulse(cmd.positive, cmd.pin, cmd.count)) {
                addCommand(chip, cmd.getSource(), CMD_LAST_PULSE);
            } else {
                // Bit 7 holds the polarity and the low bits hold the 1-based socket pin: a
                // positive pulse on pin 3 of a 16-pin chip gives 0x80 + 3 = 0x83.
                int val = cmd.positive ? 0x80 : 0;
                val += convertPin(cmd.pin - 1, cmd.chip.pins, 40) + 1;
                addCommand(chip, cmd.getSource(), CMD_PULSE, val);
            }
        } else {
            int val = cmd.positive ? 0x80 : 0;
            val += convertPin(cmd.pin - 1, cmd.chip.pins, 40) + 1;
            // When the analyzer accepts a single pulse, the whole count goes into a repeat
            // command; otherwise one explicit CMD_PULSE is followed by count minus one repeats.
            if (isOptimizeCmdLastPulse() && analyzer.pulse(cmd.positive, cmd.pin, 1)) {
                if (cmd.count <= 255) {
                    addCommand(chip, cmd.getSource(), CMD_REPEAT_PULSE_1, cmd.count);
                } else {
                    // Counts above 255 are split into a low byte and a high byte: 300 becomes 44
                    // and 1.
                    addCommand(chip, cmd.getSource(), CMD_REPEAT_PULSE_2, cmd.count & 0xFF, (cmd.count >> 8) & 0xFF);
                }
            } else {
                addCommand(chip, cmd.getSource(), CMD_PULSE, val);
                // Two pulses need only one repeat, so CMD_LAST_PULSE stands in for a repeat
                // command with a count of one.
                if (cmd.count == 2) {
                    addCommand(chip, cmd.getSource(), CMD_LAST_PULSE);
                } else if (cmd.count > 2) {
                    final int cnt = cmd.count - 1;
                    if (cnt <= 255) {
                        addCommand(chip, cmd.getSource(), CMD_REPEAT_PULSE_1, cnt);
                    } else {
                        addCommand(chip, cmd.getSource(), CMD_REPEAT_PULSE_2, cnt & 0xFF, (cnt >> 8) & 0xFF);
                    }
                }
            }
        }
    }

    /**
     * Resets the output, compiles the chips in order into one list, then runs the merging pass
     * once over the whole list.
     */
    public void compile(final List<Chip> chips) {
        commands.clear();
        for (final Chip chip : chips) {
            compile(chip);
        }
        optimize();
    }

    /**
     * Repeats passes until none merges a pair; each merge turns two adjacent commands into one and
     * restarts the scan from the start, because the indices after it have shifted.
     */
    public void optimize() {
        boolean optimized;
        do {
            optimized = false;
            for (int i = 0; i < commands.size() - 1; i++) {
                final CommandData cmd = commands.get(i);
                final CommandData cmdNext = commands.get(i + 1);

                // Merges CMD_SET_ALL_n followed by CMD_TEST_ALL_n; the exclusion stops an already
                // merged command, whose name also starts with CMD_SET_ALL, from being merged
                // again. Both commands must have had the merge enabled when they were added.
                if (isOptimizeSetAndTest() && cmd.name.startsWith(CMD_SET_ALL) && !cmd.name.startsWith(CMD_SET_ALL_AND_TEST) && cmdNext.name.startsWith(CMD_TEST_ALL) && cmd.isOptimizeSetAndTest() && cmdNext.isOptimizeSetAndTest()) {
                    // The size keeps its underscore, such as "_24", so the merged name becomes
                    // CMD_SET_ALL_AND_TEST_24, and its data is the set bytes followed by the test
                    // bytes.
                    final String size = cmd.name.substring(CMD_SET_ALL.length());
                    final List<Integer> args = new ArrayList<>(cmd.data);
                    args.addAll(cmdNext.data);
                    final CommandData newCmd = new CommandData(cmd.chip, cmd.source, CMD_SET_ALL_AND_TEST + size, args);
                    // The merged command takes the flags in force now, not those recorded on the
                    // pair; when it is called from compile(List) these are the global flags, since
                    // compile resets the overrides.
                    setupCommandDataOptimization(newCmd);
                    commands.set(i, newCmd);
                    commands.remove(i + 1);
                    optimized = true;
                    break;
                }
                // CMD_LAST_PULSE_AND_TEST also starts with CMD_LAST_PULSE, so it is excluded too:
                // merging it with the next CMD_TEST_ALL would drop its own test.
                else if (isOptimizeLastPulseAndTest() && cmd.name.startsWith(CMD_LAST_PULSE) && !cmd.name.startsWith(CMD_LAST_PULSE_AND_TEST) && cmdNext.name.startsWith(CMD_TEST_ALL) && cmd.isOptimizeLastPulseAndTest() && cmdNext.isOptimizeLastPulseAndTest()) {
                    // Only the test's data and width suffix are kept in the merged command.
                    final String size = cmdNext.name.substring(CMD_TEST_ALL.length());
                    final CommandData newCmd = new CommandData(cmd.chip, cmd.source, CMD_LAST_PULSE_AND_TEST + size, cmdNext.data);
                    setupCommandDataOptimization(newCmd);
                    commands.set(i, newCmd);
                    commands.remove(i + 1);
                    optimized = true;
                    break;
                }
            }
        } while (optimized);
    }

    /**
     * Every command is stamped with the flags in force when it is added, and optimize later checks
     * them command by command.
     */
    private void addCommand(final CommandData cmd) {
        commands.add(cmd);
        setupCommandDataOptimization(cmd);
    }

    private void addCommand(final Chip chip, final String source, final String name) {
        addCommand(new CommandData(chip, source, name));
    }

    private void addCommand(final Chip chip, final String source, final String name, int ... args) {
        addCommand(new CommandData(chip, source, name, args));
    }

    /**
     * Turns a 1-based pin list into a chip bitmask first; a pin outside 1..chip.pins throws.
     */
    private void addCommandMask1(final String name, final String source, final Collection<Integer> mask, final Chip chip, final boolean setUnusedBits) {
        long maskVal = list2mask(mask, chip.pins);
        addCommandMask1(name, source, maskVal, chip, setUnusedBits);
    }

    /**
     * Maps the chip mask onto the socket width, then emits it low byte first as dataSize/8 bytes
     * and names the command with the width, for example CMD_INIT_16 with 2 bytes for a 14-pin
     * chip.
     */
    private void addCommandMask1(final String name, final String source, long mask, final Chip chip, final boolean setUnusedBits) {
        final int dataSize = getDataSizeForChip(chip.pins);
        mask = convertBitmask(mask, chip.pins, dataSize, setUnusedBits);
        addCommand(new CommandData(chip, source, name + "_" + dataSize, long2bytes(mask, dataSize / 8)));
    }

    /**
     * Both masks share one width, and the data is the first mask's bytes then the second's, so
     * CMD_TEST_24 carries 6 bytes.
     */
    private void addCommandMask2(final String name, final String source, final Collection<Integer> mask1, final Collection<Integer> mask2, final Chip chip, final boolean setUnusedBits) {
        long maskVal1 = list2mask(mask1, chip.pins);
        long maskVal2 = list2mask(mask2, chip.pins);
        final int dataSize = getDataSizeForChip(chip.pins);

        maskVal1 = convertBitmask(maskVal1, chip.pins, dataSize, setUnusedBits);
        maskVal2 = convertBitmask(maskVal2, chip.pins, dataSize, setUnusedBits);

        final List<Integer> data = long2bytes(maskVal1, dataSize / 8);
        data.addAll(long2bytes(maskVal2, dataSize / 8));
        addCommand(new CommandData(chip, source, name + "_" + dataSize, data));
    }

    /**
     * Rounds a pin count up to the next supported width: 14 pins give 16, 28 give 32, and more
     * than 40 throws.
     */
    private static int getDataSizeForChip(final int numberOfPins) {
        if (numberOfPins <= 16) return 16;
        if (numberOfPins <= 24) return 24;
        if (numberOfPins <= 32) return 32;
        if (numberOfPins <= 40) return 40;
        throw new RuntimeException("Wrong chip size: " + numberOfPins);
    }

    /**
     * Little-endian: 0x0102 with size 2 gives [2, 1], and any bytes above size are dropped.
     */
    private static List<Integer> long2bytes(long val, final int size) {
        final List<Integer> result = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            result.add((int)(val & 0xFF));
            val >>= 8;
        }
        return result;
    }

    /**
     * Bit n-1 stands for pin n; duplicates leave the mask unchanged, and an empty collection gives
     * 0.
     */
    private static long list2mask(final Collection<Integer> pins, final int chipSize) {
        long result = 0;
        for (final int pin : pins) {
            if (pin <= 0 || pin > chipSize) {
                throw new RuntimeException("invalid pin number for DIP-" + chipSize + ": " + pin);
            }
            result |= 1L << (pin - 1);
        }
        return result;
    }

    /**
     * Moves each chip bit to its socket position via convertPin; with setUnusedBits, the socket
     * positions between the two chip halves are set as well.
     */
    private static long convertBitmask(final long mask, final int fromPins, final int toPins, final boolean setUnusedBits) {
        long result = 0;
        for (int srcPin = 0; srcPin < fromPins; srcPin++) {
            final int outPin = convertPin(srcPin, fromPins, toPins);
            if ((mask & (1L << srcPin)) != 0) {
                result |= (1L << outPin);
            }
        }

        if (setUnusedBits) {
            // Example of 14 pins into 16: chip bits 0..6 stay, bits 7..13 move to 9..15, and this
            // loop sets the gap bits 7 and 8.
            for (int pin = fromPins / 2; pin < toPins / 2; pin++) {
                result |= (1L << pin);
                result |= (1L << (pin + (toPins - fromPins) / 2));
            }
        }
        return result;
    }

    // get pin number for 40-pins zif testing socket
    private static int convertPin(final int pin, final int fromPins, final int toPins) {
        // The lower half keeps its index and the upper half shifts by the size difference: for a
        // 14-pin chip in 40, index 7 becomes 33, so pin 8 lands on socket pin 34.
        return pin < fromPins / 2 ? pin : pin + (toPins - fromPins);
    }

    /**
     * Returns the live list, so changes made by a caller affect later optimize or getDataSize
     * calls.
     */
    public List<CommandData> getData() {
        return commands;
    }

    /**
     * Header entries count the chip name with spaces removed plus one byte, other entries count
     * getSize, and one more byte is added after the loop.
     */
    public int getDataSize() {
        int result = 0;
        for (final CommandData cmd : commands) {
            if (cmd.name.isEmpty()) {
                result += cmd.chip.name.replace(" ", "").length() + 1;
            } else {
                result += cmd.getSize();
            }
        }
        result += 1;
        return result;
    }

    /**
     * Global default; an OPTIONS command inside a chip takes precedence over it while that chip
     * compiles, and the same holds for the setters below.
     */
    public void setOptimizeCmdSet(boolean optimizeCmdSet) {
        this.gOptimizeCmdSet = optimizeCmdSet;
    }

    public void setOptimizeCmdTest(boolean optimizeCmdTest) {
        this.gOptimizeCmdTest = optimizeCmdTest;
    }

    public void setOptimizeCmdLastPulse(boolean optimizeCmdLastPulse) {
        this.gOptimizeCmdLastPulse = optimizeCmdLastPulse;
    }

    public void setOptimizeSetAndTest(boolean optimizeSetAndTest) {
        this.gOptimizeSetAndTest = optimizeSetAndTest;
    }

    public void setOptimizeLastPulseAndTest(boolean optimizeLastPulseAndTest) {
        this.gOptimizeLastPulseAndTest = optimizeLastPulseAndTest;
    }

    /**
     * Prints the socket pins used for power across all chips: first those from each chip's power
     * lists, then, after the slash, those switched by POWER commands.
     */
    private static void printPowerPins(final List<Chip> chips) {
        final Set<Integer> powerPlus = new HashSet<>();
        final Set<Integer> powerMinus = new HashSet<>();
        final Set<Integer> powerKeyPlus = new HashSet<>();
        final Set<Integer> powerKeyMinus = new HashSet<>();

        for (final Chip chip : chips) {
            for (final int pin : chip.powerPlus) {
                powerPlus.add(convertPin(pin - 1, chip.pins, 40) + 1);
            }
            for (final int pin : chip.powerMinus) {
                powerMinus.add(convertPin(pin - 1, chip.pins, 40) + 1);
            }
            for (final Command cmd : chip.commands) {
                if (cmd instanceof CmdPower) {
                    final CmdPower cp = (CmdPower)cmd;
                    if (cp.positive) {
                        powerKeyPlus.add(convertPin(cp.pin - 1, chip.pins, 40) + 1);
                    }
                    else {
                        powerKeyMinus.add(convertPin(cp.pin - 1, chip.pins, 40) + 1);
                    }
                }
            }
        }

        System.out.println("+: " + powerPlus + " / " + powerKeyPlus);
        System.out.println("-: " + powerMinus + " / " + powerKeyMinus);
    }

    /**
     * Takes a source, an output and a suffix, plus an optional list file; sources ending in .icl,
     * in any case, load through ChipsLibrary, and others through Parser.
     */
    public static void main(final String[] args) throws IOException, ParseException {
        if (args.length != 3 && args.length != 4) {
            System.out.println("Usage: compiler <source-file> <out-file> <suffix> <list file>");
            return;
        }
        final String src = args[0];
        final String out = args[1];
        final String suffix = args[2];
        final String outList = args.length > 3 ? args[3] : null;

        final List<Chip> chips;

        if (src.toLowerCase().endsWith(".icl")) {
            final ChipsLibrary library = new ChipsLibrary();
            library.load(src);
            chips = library.parse();
        }
        else {
            final Parser parser = new Parser();
            chips = parser.parse(src);
        }

        final Compiler compiler = new Compiler();
        compiler.compile(chips);
        // The size summary is printed after optimize, so each merged pair counts once.
        printChipInfo(compiler.getData());

        Generator generator = new Generator(out);
        generator.generate(suffix, compiler.getData(), chips.size());

        if (outList != null) {
            generator = new Generator(outList);
            generator.generateList(chips);
        }

        printPowerPins(chips);
    }

    /**
     * Prints the per-chip sizes in ascending order with values padded to column 70, then their
     * sum.
     */
    private static void printChipInfo(final List<CommandData> data) {
        final List<Map.Entry<String, Integer>> sizesList = prepareTestSizesList(data);
        sizesList.sort(Map.Entry.comparingByValue());

        int totalSize = 0;
        for (final Map.Entry<String, Integer> i : sizesList) {
            final StringBuilder sb = new StringBuilder(i.getKey());
            sb.append(": ");
            while (sb.length() < 70) {
                sb.append(' ');
            }
            totalSize += i.getValue();
            sb.append(i.getValue());
            System.out.println(sb);
        }

        System.out.println("TOTAL: " + totalSize);
        System.out.println("\n");
    }

    /**
     * Splits the list at empty-name header entries and adds 1 plus the data bytes for each command
     * of a chip; the last chip is stored after the loop, and chips that share a name overwrite
     * each other in the map.
     */
    private static List<Map.Entry<String, Integer>> prepareTestSizesList(final List<CommandData> data) {
        final Map<String, Integer> sizes = new HashMap<>();

        int size = 0;
        String name = "";
        for (final CommandData i : data) {
            if (i.name.isEmpty()) {
                if (!name.isEmpty()) {
                    sizes.put(name, size);
                    size = 0;
                }
                name = i.chip.name;
            } else {
                size += 1 + i.data.size();
            }
        }
        sizes.put(name, size);
        return new ArrayList<>(sizes.entrySet());
    }

    /**
     * A non-null per-chip override from OPTIONS wins over the global value; the four getters below
     * follow the same rule.
     */
    public boolean isOptimizeCmdSet() {
        return dOptimizeCmdSet != null ? dOptimizeCmdSet : gOptimizeCmdSet;
    }

    public boolean isOptimizeCmdTest() {
        return dOptimizeCmdTest != null ? dOptimizeCmdTest : gOptimizeCmdTest;
    }

    public boolean isOptimizeCmdLastPulse() {
        return dOptimizeCmdLastPulse != null ? dOptimizeCmdLastPulse : gOptimizeCmdLastPulse;
    }

    public boolean isOptimizeSetAndTest() {
        return dOptimizeSetAndTest != null ? dOptimizeSetAndTest : gOptimizeSetAndTest;
    }

    public boolean isOptimizeLastPulseAndTest() {
        return dOptimizeLastPulseAndTest != null ? dOptimizeLastPulseAndTest : gOptimizeLastPulseAndTest;
    }

    private void setupCommandDataOptimization(final CommandData cmd) {
        cmd.setOptimizeSet(isOptimizeCmdSet());
        cmd.setOptimizeTest(isOptimizeCmdTest());
        cmd.setOptimizeSetAndTest(isOptimizeSetAndTest());
        cmd.setOptimizeLastPulse(isOptimizeCmdLastPulse());
        cmd.setOptimizeLastPulseAndTest(isOptimizeLastPulseAndTest());
    }

    /**
     * Copies the flags recorded on one command onto another.
     */
    private void setupCommandDataOptimization(final CommandData dest, final CommandData src) {
        dest.setOptimizeSet(src.isOptimizeSet());
        dest.setOptimizeTest(src.isOptimizeTest());
        dest.setOptimizeSetAndTest(src.isOptimizeSetAndTest());
        dest.setOptimizeLastPulse(src.isOptimizeLastPulse());
        dest.setOptimizeLastPulseAndTest(src.isOptimizeLastPulseAndTest());
    }

    /**
     * Each flag is set only when both source commands have it set.
     */
    private void setupCommandDataOptimization(final CommandData dest, final CommandData src1, final CommandData src2) {
        dest.setOptimizeSet(src1.isOptimizeSet() && src2.isOptimizeSet());
        dest.setOptimizeTest(src1.isOptimizeTest() && src2.isOptimizeTest());
        dest.setOptimizeSetAndTest(src1.isOptimizeSetAndTest() && src2.isOptimizeSetAndTest());
        dest.setOptimizeLastPulse(src1.isOptimizeLastPulse() && src2.isOptimizeLastPulse());
        dest.setOptimizeLastPulseAndTest(src1.isOptimizeLastPulseAndTest() && src2.isOptimizeLastPulseAndTest());
    }

    private void resetDeviceOptions() {
        dOptimizeCmdSet = null;
        dOptimizeCmdTest = null;
        dOptimizeCmdLastPulse = null;
        dOptimizeSetAndTest = null;
        dOptimizeLastPulseAndTest = null;
    }

    /**
     * Overwrites all five overrides at once, so a later OPTIONS in the same chip replaces every
     * value set by an earlier one.
     */
    private void setupDeviceOptions(final CmdOptions cmd) {
        dOptimizeCmdSet = cmd.optimizeCmdSet;
        dOptimizeCmdTest = cmd.optimizeCmdTest;
        dOptimizeCmdLastPulse = cmd.optimizeCmdLastPulse;
        dOptimizeSetAndTest = cmd.optimizeSetAndTest;
        dOptimizeLastPulseAndTest = cmd.optimizeLastPulseAndTest;
    }
}
