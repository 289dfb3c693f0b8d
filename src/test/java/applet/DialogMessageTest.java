/*
 * Checks that a DialogMessage shown over a form takes the keyboard focus on its Close button and
 * makes the form's field unfocusable. It is closed in turn by a click, by Escape and by Enter, and
 * each time the focus must return to the field and the applet's glass pane must be hidden. The
 * frame is built on the event thread, and focusOwner polls because focus changes arrive later.
 */
package applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogMessageTest {

    @Test
    void messageBoxHoldsFocusUntilClosed() throws Exception {
        final Form form = new Form();
        final JTextField field = new JTextField(20);
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            final Main applet = new Main();
            form.add(field);
            applet.setContentPane(form);
            frame.add(applet);
            frame.setSize(640, 360);
            frame.setVisible(true);
        });
        // 0: a click on Close; else the key pressed on it
        for (final int key : new int[] {0, KeyEvent.VK_ESCAPE, KeyEvent.VK_ENTER}) {
            // Created on the event thread; the test waits only until the constructor returns, then
            // polls for the focus.
            SwingUtilities.invokeAndWait(() -> new DialogMessage(form, DialogMessage.TYPE_INFO, "H", "M"));
            final JButton close = (JButton) focusOwner(JButton.class);
            assertEquals("Close", close.getText());
            // While the message is open, the form's field must not take the focus.
            assertFalse(field.isFocusable());
            SwingUtilities.invokeAndWait(() -> {
                if (key == 0) {
                    close.doClick();
                } else {
                    // A KEY_PRESSED event sent straight to the button tests its key handling
                    // without a real keyboard.
                    close.dispatchEvent(new KeyEvent(close, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                }
            });
            assertSame(field, focusOwner(JTextField.class));
            // The glass pane must be hidden again after each close, or the next round would start
            // blocked.
            assertFalse(Main.getApplet().getGlassPane().isVisible());
        }
        frame.dispose();
    }

    private static Component focusOwner(final Class<?> type) throws InterruptedException {
        // Polls 100 times, 50 ms apart, so it waits about 5 seconds; on a timeout it returns null
        // and the assertions that follow fail.
        for (int i = 0; i < 100; i++) {
            final Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (type.isInstance(owner)) {
                return owner;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
