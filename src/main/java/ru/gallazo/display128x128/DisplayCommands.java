/*
 * Integer command codes for the display firmware protocol, numbered 0 through 41 without gaps. As
 * interface fields they are implicitly public, static and final, so classes use them as constants.
 */
package ru.gallazo.display128x128;

/**
 * Firmware USB communication commands for Display 128x128
 */
public interface DisplayCommands {

    int CMD_SYNC = 0;
    int CMD_GET_VERSION = 1;
    int CMD_READ_KEYBOARD = 2;
    int CMD_SET_BACKLIGHT_TIME = 3;
    int CMD_SET_BACKLIGHT_LEVEL_HIGH = 4;
    int CMD_SET_BACKLIGHT_LEVEL_LOW = 5;
    int CMD_SET_KEYBOARD_BEEP = 6;
    int CMD_SET_BEEPER_VOLUME = 7;
    int CMD_BEEP = 8;
    int CMD_PLAY_MELODY = 9;
    int CMD_SET_STRING_INTERVAL_X = 10;
    int CMD_SET_STRING_INTERVAL_Y = 11;
    int CMD_SET_COLOR = 12;
    int CMD_SET_BACKGROUND = 13;

    int CMD_SET_FONT = 14;

    /**
     * The bootloader start code shares one sequence with the drawing codes; the numbering runs on
     * regardless of the blank-line grouping.
     */
    int CMD_START_BOOTLOADER = 15;
    int CMD_FILL_SCREEN = 16;
    int CMD_FILL_RECT = 17;
    int CMD_FILL_RECT_DEFAULT = 18;

    int CMD_DRAW_PIXEL = 19;
    int CMD_DRAW_LINE = 20;
    int CMD_DRAW_LINE_DEFAULT = 21;
    int CMD_DRAW_LINE_TO = 22;

    int CMD_DRAW_RECT = 23;
    int CMD_DRAW_RECT_DEFAULT = 24;
    int CMD_DRAW_RECT_THICK = 25;
    int CMD_DRAW_RECT_THICK_DEFAULT = 26;
    int CMD_DRAW_CIRCLE = 27;
    int CMD_DRAW_CIRCLE_DEFAULT = 28;
    int CMD_FILL_CIRCLE = 29;
    int CMD_FILL_CIRCLE_DEFAULT = 30;
    int CMD_DRAW_CHAR_XY = 31;
    int CMD_DRAW_CHAR = 32;
    int CMD_DRAW_STRING = 33;
    int CMD_DRAW_STRING_XY = 34;

    int CMD_FILL_CHAR = 35;
    int CMD_FILL_CHAR_XY = 36;
    int CMD_FILL_STRING = 37;
    int CMD_FILL_STRING_XY = 38;

    int CMD_SET_FILL_STRING_REGION = 39;

    //virtual component
    int CMD_DRAW_PROGRESSBAR = 40;
    /**
     * The last code is 41, so a new command appended after it keeps every existing number
     * unchanged.
     */
    int CMD_DRAW_VERTICAL_SCROLLBAR = 41;
}
