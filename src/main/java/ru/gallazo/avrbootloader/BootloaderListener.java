package ru.gallazo.avrbootloader;

/**
 * AVR bootloader listener for operations and progress events
 */
public interface BootloaderListener extends ProgressListener {

    /**
     * Stages reported through onOperation.
     */
    enum Operation {DISCONNECTED, INIT, CONNECTED, READ_FLASH, WRITE_FLASH, ERASE_FLASH, READ_EEPROM, WRITE_EEPROM,READ_FUSES, CLOSE}

    void onOperation(Operation op);
}
