/*
 * Runs the tester as one Application instance created at class load, which holds the Device, the
 * loaded TesterConfiguration and the four tool windows. main sets the look and feel, probes for
 * JavaFX and calls start, which loads the configuration and opens the windows marked visible.
 * connectToDevice opens the port inside a ProgressDialog task and reads the device info and the
 * latest firmware version. onDeviceConnected may then offer an update through showUpdateNotes. A
 * one-second timer checks a connected device, and a shutdown hook closes the device and saves the
 * windows and configuration.
 */
package ru.gallazo.ictester;

import java.awt.Cursor;
import java.awt.Window;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import ru.gallazo.ictester.device.Device;
import ru.gallazo.ictester.device.DeviceException;
import ru.gallazo.ictester.device.DeviceInfo;
import ru.gallazo.ictester.ui.UiUtils;
import ru.gallazo.ictester.utils.TesterConfiguration;
import ru.gallazo.ictester.windows.AnalyserWindow;
import ru.gallazo.ictester.windows.LogicTesterWindow;
import ru.gallazo.ictester.windows.ProgrammerWindow;
import ru.gallazo.ictester.windows.ProgressDialog;
import ru.gallazo.ictester.windows.RemoteDeviceAuthDialog;
import ru.gallazo.ictester.windows.RemoteDevicesDialog;
import ru.gallazo.ictester.windows.TestBuilderWindow;
import ru.gallazo.ictester.windows.UpdateFirmwareDialog;

public class Application {

    private TesterConfiguration configuration;
    private final Device device = new Device();
    private DeviceInfo lastDeviceInfo;

    /**
     * Guards the JavaFX class probe in main so it is attempted at most once.
     */
    private static boolean jfxInited = false;

    private TestBuilderWindow testBuilderWindow;
    private ProgrammerWindow programmerWindow;
    private LogicTesterWindow logicTesterWindow;
    private AnalyserWindow analyserWindow;
    /**
     * Latest firmware build code from FirmwareDownloader; it stays 0 until a lookup succeeds and
     * keeps its old value when a later lookup fails.
     */
    private int availableFirmwareCode;

    /**
     * Runs on the Timer thread, not the Swing event thread, and does nothing while no device is
     * connected.
     */
    private final TimerTask checkConnectionTask = new TimerTask() {
        @Override
        public void run() {
            if (device.isConnected()) {
                device.checkConnection();
            }
        }
    };

    //singletone
    private static final Application app = new Application();

    static {
        // The hook saves nothing while configuration is null, as it is before start runs; passing
        // null to deviceDisconnect skips the cursor changes.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("exit ");
            app.device.cleanDeviceListeners();
            app.deviceDisconnect(null);
            if (app.configuration != null) {
                if (app.testBuilderWindow != null) {
                    app.testBuilderWindow.save(false);
                }
                if (app.programmerWindow != null) {
                    app.programmerWindow.save(false);
                }
                if (app.logicTesterWindow != null) {
                    app.logicTesterWindow.save(false);
                }
                if (app.analyserWindow != null) {
                    app.analyserWindow.save(false);
                }
                app.configuration.save();
            }
        }));
    }


    public Application() {
        // new Timer() starts a non-daemon thread; checks begin 1000 ms after construction and
        // repeat every 1000 ms.
        Timer timer = new Timer();
        timer.schedule(checkConnectionTask, 1000, 1000);
    }


    public static Application getApp() {
        return app;
    }

    public TesterConfiguration getConfig() {
        return configuration;
    }

    public void connectToDevice(final Window wnd, final String port) {
        wnd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new ProgressDialog(new ProgressDialog.Task() {

            // Kept in a field of the task so done can read what task fetched; it stays null if
            // getInfo throws.
            DeviceInfo info;

            @Override
            protected void task() {
                progress(0);

                if (getDevice().isConnected()) {
                    msg("Closing...");
                    getDevice().close();
                }
                msg("Connecting...");
                // Progress reported by open is cast to int, so a value such as 42.9 shows as 42.
                getDevice().open(port, progress -> progress((int) progress));

                if (getDevice().isConnected()) {
                    try {
                        info = getDevice().getInfo();
                    } catch (DeviceException e) {
                        e.printStackTrace();
                    }
                    try {
                        availableFirmwareCode = FirmwareDownloader.getLastVersion();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void done() {
                super.done();
                wnd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // The outcome is judged only by isConnected, so a device that connected but failed
                // getInfo still reaches onDeviceConnected, with null info.
                if (!getDevice().isConnected()) {
                    UiUtils.errorMessageBox(wnd, "Can't connect to device");
                    lastDeviceInfo = null;
                } else {
                    onDeviceConnected(wnd, info);
                    lastDeviceInfo = info;
                }
            }
        });
    }

    private void onDeviceConnected(final Window wnd, DeviceInfo deviceInfo) {
        // Remembers the connected port in the configuration, which the shutdown hook saves.
        getConfig().serialPort = getDevice().getConnectedPortName();
        lastDeviceInfo = deviceInfo;

        // Prompts only when the device is older and this version was not declined before.
        // Declining records the version. Example: build 5, available 7, declined 7 gives no
        // prompt; once 8 is available, it asks again. Without info (getInfo failed) it never asks.
        if (deviceInfo != null && deviceInfo.buildCode < availableFirmwareCode &&
                availableFirmwareCode > getConfig().lastFirmwareUpdateQuestion) {

            // The prompt has no owner window. Closing it counts as No, so the version is still
            // recorded as declined.
            if (updateMessageBox(null)) {
                showUpdateNotes(wnd);
            } else {
                getConfig().lastFirmwareUpdateQuestion = availableFirmwareCode;
            }
        }
    }

    void showUpdateNotes(Window wnd) {
        // Copied to a final local so the task keeps working with the same info even if
        // lastDeviceInfo is cleared meanwhile; without device info nothing happens.
        final DeviceInfo deviceInfo = lastDeviceInfo;
        if (deviceInfo == null) return;
        if (wnd != null) {
            wnd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        new ProgressDialog(new ProgressDialog.Task() {

            String notes;
            FirmwareDownloader.Firmware firmware;

            @Override
            protected void task() {
                progress(0);
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                progress(10);

                msg("Downloading...");
                try {
                    // A failed notes download leaves notes null and the update still proceeds. A
                    // failed firmware download below leaves firmware null, which done reports as
                    // an error.
                    notes = FirmwareDownloader.getFullReleaseNotes(deviceInfo.buildCode, availableFirmwareCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                progress(50);

                try {
                    firmware = FirmwareDownloader.getFirmware(availableFirmwareCode);
                } catch (IOException e) {
                }

                progress(100);
            }

            @Override
            protected void done() {
                super.done();
                if (wnd != null) {
                    wnd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                if (firmware == null) {
                    UiUtils.errorMessageBox(wnd, "Can't download firmware");
                    return;
                }
                new UpdateFirmwareDialog(wnd, deviceInfo, firmware, notes).setVisible(true);
            }
        });
    }

    /**
     * Accepts a null window, as the shutdown hook passes, and then leaves the cursor alone; it
     * clears lastDeviceInfo whether or not a device was open.
     */
    void deviceDisconnect(Window wnd) {
        if (wnd != null) {
            wnd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        if (device.isConnected()) {
            device.close();
        }
        if (wnd != null) {
            wnd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        lastDeviceInfo = null;
    }

    /**
     * Returns true only for Yes; No or closing the dialog gives false.
     */
    private static boolean updateMessageBox(Window wnd) {
        return JOptionPane.showConfirmDialog(wnd, "Show more details?", "New firmware available",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * load's result replaces the fresh instance. If no window is flagged visible, the test builder
     * window opens, so at least one window is shown.
     */
    private void start() {
        configuration = new TesterConfiguration();
        configuration = configuration.load();

        boolean hasVisibleWindows = false;

        if (configuration.makeTesterWindow.visible) {
            showMakeTestWindow();
            hasVisibleWindows = true;
        }
        if (configuration.programmerWindow.visible) {
            showProgrammerWindow();
            hasVisibleWindows = true;
        }
        if (configuration.logicTesterWindow.visible) {
            showLogicTesterWindow();
            hasVisibleWindows = true;
        }
        if (configuration.analyserWindow.visible) {
            showAnalyserWindow();
            hasVisibleWindows = true;
        }

        if (!hasVisibleWindows)
            showMakeTestWindow();
    }


    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable ignored) {
            System.out.println("Can't setup L&F");
        }
        try {
            if (!jfxInited) {
                // Class.forName loads and initializes the class; when JavaFX is absent, the
                // Throwable is caught and startup continues without it.
                Class.forName("javafx.embed.swing.JFXPanel");
                jfxInited = true;
            }
        } catch (Throwable ignored) {
            System.out.println("JFXPanel not found");
        }
        app.start();
    }

    public Device getDevice() {
        return device;
    }

    /**
     * The window is created once and reused, and setting the visible flag records the open state
     * for the next start. The three methods below follow the same pattern.
     */
    void showMakeTestWindow() {
        if (testBuilderWindow == null) {
            testBuilderWindow = new TestBuilderWindow();
        }
        configuration.makeTesterWindow.visible = true;
        testBuilderWindow.setVisible(true);
    }

    void showProgrammerWindow() {
        if (programmerWindow == null) {
            programmerWindow = new ProgrammerWindow();
        }
        configuration.programmerWindow.visible = true;
        programmerWindow.setVisible(true);
    }

    void showLogicTesterWindow() {
        if (logicTesterWindow == null) {
            logicTesterWindow = new LogicTesterWindow();
        }
        configuration.logicTesterWindow.visible = true;
        logicTesterWindow.setVisible(true);
    }

    void showAnalyserWindow() {
        if (analyserWindow == null) {
            analyserWindow = new AnalyserWindow();
        }
        configuration.analyserWindow.visible = true;
        analyserWindow.setVisible(true);
    }

    /**
     * Requires a connection, known device info and a successful version lookup: build 5 with
     * available 7 gives true, while available 0 gives false.
     */
    public boolean updatesAvailable() {
        return getDevice().isConnected() && lastDeviceInfo != null && availableFirmwareCode > 0
                && availableFirmwareCode > lastDeviceInfo.buildCode;
    }

    public DeviceInfo getLastDeviceInfo() {
        return lastDeviceInfo;
    }

    public void clearLastDeviceInfo() {
        lastDeviceInfo = null;
    }

    void shareDevice(Window window) {
        RemoteDeviceAuthDialog authDialog = new RemoteDeviceAuthDialog(window, "Share my device");
        authDialog.setVisible(true);
    }

    void remoteConnect(Window window) {
        RemoteDevicesDialog dialog = new RemoteDevicesDialog(window);
        dialog.setVisible(true);
    }
}
