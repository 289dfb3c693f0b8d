/*
 * Shows a modal message box titled Error over the given owner window.
 */
package ru.gallazo.ictester.ui;

import java.awt.Window;

import javax.swing.JOptionPane;

public class UiUtils {

    public static void errorMessageBox(Window owner, String message) {
        JOptionPane.showMessageDialog(owner, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
