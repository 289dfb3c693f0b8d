package ru.gallazo.ictester.device;

/**
 * Tester serial protocol (115200 baud, 8N1). The host sends a command code and its argument
 * bytes; the device answers ANSWER_OK and the command's data, or ANSWER_ERROR.
 */
public interface DeviceCommands {

    /**
     * These values are shared with the firmware, so each command must keep its number. New codes
     * go after the last one.
     */
    int CMD_SYNC = 0;             // -> OK, SIGNATURE
    int CMD_PING = 1;             // -> OK
    int CMD_GET_INFO = 2;         // -> OK, length, version, build code (2 bytes, low first), length, hardware
    int CMD_SET_POWER = 3;        // + pin, - pin (socket pins 1..40) -> OK or ERROR
    int CMD_START_BOOTLOADER = 4; // -> OK, then the AVR109 bootloader answers

    int ANSWER_OK = 0x80;
    int ANSWER_ERROR = 0x81;

    String SIGNATURE = "ICTESTER";
}
