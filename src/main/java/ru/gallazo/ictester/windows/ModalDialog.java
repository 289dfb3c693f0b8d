/*
 * Base for dialogs that show their content above one button. Subclasses call the constructor,
 * build their content and then call setContent once.
 */
package ru.gallazo.ictester.windows;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog holding its content above one button.
 */
class ModalDialog extends JDialog {

    ModalDialog(Window owner, String title) {
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    void setContent(Component content, String button, ActionListener action) {
        final JButton b = new JButton(button);
        b.addActionListener(action);
        final JPanel buttons = new JPanel();
        buttons.add(b);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        panel.add(content);
        panel.add(buttons, BorderLayout.SOUTH);
        add(panel);
        // Enter presses this button.
        getRootPane().setDefaultButton(b);
        // pack and centring work on the content added above, so setContent has to be called after
        // that content is fully built.
        pack();
        setLocationRelativeTo(getOwner());
    }
}
