/*
 * Checked error for write failures, missing answers and refused commands.
 */
package ru.gallazo.ictester.device;

public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }
}
