/*
 * Shows a demo window. On the Swing event thread it builds a Main applet whose content pane is a
 * Form holding a text field and a button, puts the applet in a JFrame that exits on close, and
 * calls init and start before showing the frame. Each button press constructs a new DialogMessage
 * over the form.
 */
package applet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Runs the applet in a frame as its host would; the button opens a message box.
public class DialogMessageExample {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(() -> {
            final Main applet = new Main();
            final Form form = new Form();
            final JButton button = new JButton("Show message");
            button.addActionListener(e -> new DialogMessage(form, DialogMessage.TYPE_INFO, "Header", "Message text"));
            form.add(new JTextField(20));
            form.add(button);
            applet.setContentPane(form);
            final JFrame frame = new JFrame("DialogMessage example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(applet);
            frame.setSize(640, 360);
            applet.init();
            applet.start();
            frame.setVisible(true);
        });
    }
}
