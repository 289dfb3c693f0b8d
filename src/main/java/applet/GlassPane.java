package applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

// The clear pane over the applet that holds a message box; it takes the mouse and keyboard from the form.
public class GlassPane extends JPanel {

    public GlassPane() {
        super(null);
        setOpaque(false);
        setFocusCycleRoot(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                e.consume();
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (visible) {
            transferFocusDownCycle();
        }
    }
}
