package ru.gallazo.ictester.windows;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.Box;

/**
 * Network dialog; the Network menu that opens it is hidden.
 */
public class RemoteDeviceAuthDialog extends ModalDialog {

    public RemoteDeviceAuthDialog(Window owner, String title) {
        super(owner, title);
        setContent(Box.createRigidArea(new Dimension(300, 80)), "Close", e -> dispose());
    }
}
