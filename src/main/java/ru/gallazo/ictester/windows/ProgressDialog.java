/*
 * Runs a Task on a background thread while a modal dialog shows its message and progress. The
 * constructor links the task to the dialog and shows it, which blocks the caller until done
 * disposes the dialog. progress and msg pass their updates to the event thread. done closes the
 * dialog even when the task throws.
 */
package ru.gallazo.ictester.windows;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modal dialog with a message and a progress bar, shown while its task runs off the event thread.
 */
public class ProgressDialog extends JDialog {

    private final JLabel label = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();

    public ProgressDialog(Task task) {
        super(null, "Please wait", ModalityType.APPLICATION_MODAL);
        // Must be set before the dialog is shown, because progress, msg and done all go through
        // this reference.
        task.dialog = this;
        // The user cannot close the dialog while the task runs; only done disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(label, BorderLayout.NORTH);
        panel.add(bar);
        add(panel);
        setSize(320, 110);
        setLocationRelativeTo(null);
        // Started once the dialog is shown, so done() can't come before it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                new Thread(() -> {
                    try {
                        task.task();
                    } finally {
                        // Sitting in the finally block, done runs even when the task throws, so
                        // the modal dialog always closes and the blocked constructor returns.
                        SwingUtilities.invokeLater(task::done);
                    }
                }).start();
            }
        });
        // For a modal dialog this call blocks until dispose.
        setVisible(true);
    }

    public static abstract class Task {

        private ProgressDialog dialog;

        protected abstract void task();

        protected void done() {
            dialog.dispose();
        }

        protected void progress(int percent) {
            // The bar's default range is 0 to 100, so percent is used as it is.
            SwingUtilities.invokeLater(() -> dialog.bar.setValue(percent));
        }

        protected void msg(String message) {
            SwingUtilities.invokeLater(() -> dialog.label.setText(message));
        }
    }
}
