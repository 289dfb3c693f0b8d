/*
 * Lists the version, build code and hardware of a DeviceInfo as caption and value pairs.
 */
package ru.gallazo.ictester.windows;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.gallazo.ictester.device.DeviceInfo;

public class DeviceInfoDialog extends ModalDialog {

    public DeviceInfoDialog(Window owner, DeviceInfo info) {
        super(owner, "Device info");
        // Zero rows means as many rows as needed, and the labels fill left to right, so each
        // caption sits beside its value.
        final JPanel panel = new JPanel(new GridLayout(0, 2, 12, 4));
        for (final String text : new String[] {"Version:", info.version, "Build:", String.valueOf(info.buildCode),
                "Hardware:", info.hardware}) {
            panel.add(new JLabel(text));
        }
        setContent(panel, "OK", e -> dispose());
    }
}
