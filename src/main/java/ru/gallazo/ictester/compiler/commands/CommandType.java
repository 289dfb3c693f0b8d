/*
 * One constant per command keyword; plain Command objects use EXIT.
 */
package ru.gallazo.ictester.compiler.commands;

public enum CommandType {
    SET, TEST, CONFIG, PULSE, TEST_OC, TEST_Z, POWER, OPTIONS, CHECK_INPUTS, EXIT
}
