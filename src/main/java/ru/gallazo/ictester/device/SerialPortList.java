package ru.gallazo.ictester.device;

import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial ports by their system names, e.g. "ttyUSB0" or "COM3".
 */
public class SerialPortList {

    public static String[] getPortNames() {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toArray(String[]::new);
    }

    public static boolean isExist(String name) {
        return name != null && Arrays.asList(getPortNames()).contains(name);
    }
}
