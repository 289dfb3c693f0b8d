/*
 * Lets the user choose the socket pins for the + and - power keys and sends them with
 * Device.setPower. The dialog closes only when the device accepts them.
 */
package ru.gallazo.ictester.windows;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.device.DeviceException;
import ru.gallazo.ictester.ui.UiUtils;

/**
 * Sends the device the socket pins of its + and - power keys.
 */
public class PowerConfigDialog extends ModalDialog {

    public PowerConfigDialog(Window owner) {
        super(owner, "Power config");
        // Both spinners allow only pins 1 to 40, the range the device expects. They start at 40
        // for + and 20 for -.
        final JSpinner plus = new JSpinner(new SpinnerNumberModel(40, 1, 40, 1));
        final JSpinner minus = new JSpinner(new SpinnerNumberModel(20, 1, 40, 1));
        final JPanel panel = new JPanel(new GridLayout(0, 2, 12, 4));
        panel.add(new JLabel("+ key pin:"));
        panel.add(plus);
        panel.add(new JLabel("- key pin:"));
        panel.add(minus);
        setContent(panel, "Send", e -> {
            try {
                // SpinnerNumberModel built from int values holds Integer values, so both casts
                // match. A disconnected device throws "Device not connected".
                Application.getApp().getDevice().setPower((Integer) plus.getValue(), (Integer) minus.getValue());
                dispose();
            } catch (DeviceException ex) {
                // On an error the dialog stays open, so the user can change the pins and send
                // again.
                UiUtils.errorMessageBox(this, "Can't set power: " + ex.getMessage());
            }
        });
    }
}
