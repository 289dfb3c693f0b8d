/*
 * Holds the version, build code and hardware name that Device.getInfo reads; the hardware name
 * also picks the firmware hex file.
 */
package ru.gallazo.ictester.device;

/**
 * What the device tells about itself.
 */
public class DeviceInfo {
    public final String version;
    public final int buildCode;
    public final String hardware;

    public DeviceInfo(String version, int buildCode, String hardware) {
        this.version = version;
        this.buildCode = buildCode;
        this.hardware = hardware;
    }
}
