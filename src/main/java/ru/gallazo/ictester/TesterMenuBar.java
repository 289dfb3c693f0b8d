/*
 * Builds the menu bar shared by the application's windows, with File, Device, Network and Windows
 * menus whose actions delegate to the Application singleton and pass the owning window so dialogs
 * and messages are parented to it. Device-dependent contents are not fixed at construction: menu
 * listeners rebuild the port submenu and re-enable or hide Device and Network items each time a
 * menu opens, reading device and configuration state afresh through getDevice and getConfig. The
 * Windows checkboxes mark which window type owns this bar.
 */
package ru.gallazo.ictester;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;

import ru.gallazo.ictester.device.Device;
import ru.gallazo.ictester.device.DeviceException;
import ru.gallazo.ictester.device.SerialPortList;
import ru.gallazo.ictester.ui.MenuAdapter;
import ru.gallazo.ictester.ui.UiUtils;
import ru.gallazo.ictester.utils.TesterConfiguration;
import ru.gallazo.ictester.windows.AnalyserWindow;
import ru.gallazo.ictester.windows.DeviceInfoDialog;
import ru.gallazo.ictester.windows.LogicTesterWindow;
import ru.gallazo.ictester.windows.PowerConfigDialog;
import ru.gallazo.ictester.windows.ProgrammerWindow;
import ru.gallazo.ictester.windows.TestBuilderWindow;

public class TesterMenuBar extends JMenuBar {

    // File menu
    private JMenu menuFile = new JMenu("File");
    /**
     * Field initialisers run before the constructor body, so Open and Save are added first and the
     * separator and Exit follow them. They get no action listener here; shortcuts use the meta
     * modifier.
     */
    protected JMenuItem miFileOpen = addMenuItem(menuFile, "Open", KeyEvent.VK_O, KeyEvent.META_DOWN_MASK);
    protected JMenuItem miFileSave = addMenuItem(menuFile, "Save", KeyEvent.VK_S, KeyEvent.META_DOWN_MASK);
    protected JSeparator miFileSeparator = new JSeparator();

    // Device menu
    private JMenu menuDevice;
    /**
     * Kept as fields because updateDeviceMenu enables, disables or hides them each time the Device
     * menu opens.
     */
    private JMenuItem miDeviceInfo;
    private JMenuItem miDevicePowerConfig;
    private JMenuItem miUpdateFirmware;

    // Network menu
    private JMenu menuNetwork;
    /**
     * Toggled by updateNetworkMenu so that sharing is offered only with a local device connected
     * and remote connection only without one.
     */
    private JMenuItem miShareDevice;
    private JMenuItem miConnectRemote;

    // Windows menu
    private JMenu menuWindows;
    /**
     * Checked at construction when the owning window is of the matching type.
     */
    private JCheckBoxMenuItem miWindowTester;
    private JCheckBoxMenuItem miWindowProgrammer;
    private JCheckBoxMenuItem miWindowLogicTester;
    private JCheckBoxMenuItem miWindowAnalyser;


    public TesterMenuBar(Window window) {
        // File menu
        menuFile.add(miFileSeparator);
        // Exit ends the JVM with status 0 directly, with no other handling here.
        addMenuItem(menuFile, "Exit", KeyEvent.VK_Q, KeyEvent.META_DOWN_MASK, (event) -> System.exit(0));
        add(menuFile);

        // Device menu
        menuDevice = new JMenu("Device");

        // Connect to ... menu
        JMenu menuConnectTo = new JMenu("Connect to ...");
        menuConnectTo.addMenuListener(new MenuAdapter() {
            @Override
            public void menuSelected(MenuEvent event) {
                // The submenu is rebuilt from scratch on every opening, so newly attached or
                // removed ports show up and items are not duplicated.
                menuConnectTo.removeAll();
                String[] ports = SerialPortList.getPortNames();
                for (String port : ports) {
                    // The port the device is currently connected to appears checked and disabled,
                    // so it cannot be chosen again.
                    boolean connectedToThis = getDevice().isConnected() &&
                            port.equals(getDevice().getConnectedPortName());
                    JMenuItem mi = addCheckBoxMenuItem(menuConnectTo, port, connectedToThis, ev -> {
                        JMenuItem menuItem = (JMenuItem) ev.getSource();
                        // The item's text is the port name itself.
                        Application.getApp().connectToDevice(window, menuItem.getText());
                    });
                    mi.setEnabled(!connectedToThis);
                }
            }
        });
        menuDevice.add(menuConnectTo);

        // Disconnect
        JMenuItem miDisconnect = new JMenuItem("Disconnect");
        miDisconnect.addActionListener((e) -> Application.getApp().deviceDisconnect(window));
        menuDevice.add(miDisconnect);

        // Connect to {port}
        JSeparator menuConnectSeparator = new JSeparator();
        menuDevice.add(menuConnectSeparator);
        // The label is a placeholder until updateDeviceMenu sets it to "Connect to " plus the last
        // configured port; the action strips that prefix, so "Connect to COM3" connects to "COM3".
        JMenuItem miConnect = addMenuItem(menuDevice, "Connect to", e -> {
            JMenuItem menuItem = (JMenuItem) e.getSource();
            Application.getApp().connectToDevice(window, menuItem.getText().substring("Connect to ".length()));
        });
        menuDevice.addSeparator();

        // Power config
        miDevicePowerConfig = addMenuItem(menuDevice, "Power config", e -> {
            PowerConfigDialog dialog = new PowerConfigDialog(window);
            dialog.setVisible(true);
        });

        // Device info
        miDeviceInfo = addMenuItem(menuDevice, "Device info", e -> {
            try {
                // On a DeviceException the user sees an error and the device is disconnected
                // rather than left in an unknown state.
                DeviceInfoDialog deviceInfoDialog = new DeviceInfoDialog(window, getDevice().getInfo());
                deviceInfoDialog.setVisible(true);
            } catch (DeviceException e1) {
                UiUtils.errorMessageBox(window, "Device error");
                getDevice().disconnect();
                e1.printStackTrace();
            }
        });

        // Update firmware
        miUpdateFirmware = addMenuItem(menuDevice, "Update firmware", e -> Application.getApp().showUpdateNotes(window));

        // Listen for menu
        menuDevice.addMenuListener(new MenuAdapter() {
            @Override
            public void menuSelected(MenuEvent event) {
                // Item states are recomputed on every opening rather than tracked as the device
                // changes.
                updateDeviceMenu(miConnect, menuConnectSeparator, miDisconnect);
            }
        });
        add(menuDevice);

        // Network menu
        menuNetwork = new JMenu("Network");
        // The Network menu is built and wired but starts hidden.
        menuNetwork.setVisible(false);
        miShareDevice = addMenuItem(menuNetwork, "Share my device", e -> Application.getApp().shareDevice(window));
        miConnectRemote = addMenuItem(menuNetwork, "Connect to remote", e -> Application.getApp().remoteConnect(window));
        // Listen for menu
        menuNetwork.addMenuListener(new MenuAdapter() {
            @Override
            public void menuSelected(MenuEvent event) {
                updateNetworkMenu();
            }
        });
        add(menuNetwork);

        // Windows menu
        menuWindows = new JMenu("Windows");
        // Clicking a JCheckBoxMenuItem flips its check, so each listener resets it to whether the
        // owning window is that type, keeping the mark tied to the window rather than to the
        // click.
        miWindowTester = addCheckBoxMenuItem(menuWindows, "Test builder", window instanceof TestBuilderWindow,e -> {
            Application.getApp().showMakeTestWindow();
            miWindowTester.setSelected(window instanceof TestBuilderWindow);
        });
        miWindowProgrammer = addCheckBoxMenuItem(menuWindows, "Programmer", window instanceof ProgrammerWindow, e -> {
            Application.getApp().showProgrammerWindow();
            miWindowProgrammer.setSelected(window instanceof ProgrammerWindow);
        });
        miWindowLogicTester = addCheckBoxMenuItem(menuWindows, "Logic tester", window instanceof LogicTesterWindow, e -> {
            Application.getApp().showLogicTesterWindow();
            miWindowLogicTester.setSelected(window instanceof LogicTesterWindow);
        });
        miWindowAnalyser = addCheckBoxMenuItem(menuWindows, "Analyser", window instanceof AnalyserWindow, e -> {
            Application.getApp().showAnalyserWindow();
            miWindowAnalyser.setSelected(window instanceof AnalyserWindow);
        });
        add(menuWindows);
    }

    private void updateDeviceMenu(JMenuItem miConnect, JSeparator menuConnectSeparator, JMenuItem miDisconnect) {
        boolean connected = getDevice().isConnected();
        String port = getDevice().getConnectedPortName();
        // If the device reports a connection but its port no longer exists, it is closed and
        // treated as disconnected for the rest of this update.
        if (connected && !SerialPortList.isExist(port)) {
            getDevice().close();
            connected = false;
        }
        // The quick-connect item shows the port last stored in the configuration and is visible
        // only while that port exists; its separator follows its visibility.
        String lastPort = getConfig().serialPort;
        miConnect.setText("Connect to " + lastPort);
        miConnect.setVisible(SerialPortList.isExist(lastPort));
        miConnect.setEnabled(!connected);
        menuConnectSeparator.setVisible(miConnect.isVisible());
        miDisconnect.setEnabled(connected);

        miDevicePowerConfig.setEnabled(connected);
        miDeviceInfo.setEnabled(connected);

        // The firmware item is hidden unless Application reports that updates are available.
        miUpdateFirmware.setVisible(Application.getApp().updatesAvailable());
    }

    private void updateNetworkMenu() {
        boolean connected = getDevice().isConnected();
        miShareDevice.setEnabled(connected);
        miConnectRemote.setEnabled(!connected);
    }

    private static JMenuItem addMenuItem(JMenu menu, String name, int keyCode, int modifiers, ActionListener action) {
        JMenuItem menuItem = new JMenuItem(name);
        menuItem.addActionListener(action);
        // A keyCode of 0 means no accelerator, which is what the overloads without a key pass.
        if (keyCode != 0) {
            menuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
        }
        menu.add(menuItem);
        return menuItem;
    }

    private static JMenuItem addMenuItem(JMenu menu, String name, int keyCode, int modifiers) {
        return addMenuItem(menu, name, keyCode, modifiers, null);
    }

    private static JMenuItem addMenuItem(JMenu menu, String name, ActionListener action) {
        return addMenuItem(menu, name, 0, 0, action);
    }

    private static JCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, String name, boolean checked, int keyCode, int modifiers, ActionListener action) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name, checked);
        menu.add(menuItem);
        menuItem.addActionListener(action);
        return menuItem;
    }

    protected static JCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, String name, boolean checked, int keyCode, int modifiers) {
        return addCheckBoxMenuItem(menu, name, checked, keyCode, modifiers, null);
    }

    private static JCheckBoxMenuItem addCheckBoxMenuItem(JMenu menu, String name, boolean checked, ActionListener action) {
        return addCheckBoxMenuItem(menu, name, checked, 0, 0, action);
    }

    /**
     * Looked up through Application on each call, so it reflects whichever device the application
     * currently holds.
     */
    protected Device getDevice() {
        return Application.getApp().getDevice();
    }

    private TesterConfiguration getConfig() {
        return Application.getApp().getConfig();
    }
}
