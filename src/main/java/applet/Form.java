package applet;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;

// A panel of the applet whose controls a message box keeps from the focus.
public class Form extends JPanel {

    private static final Policy POLICY = new Policy();
    private final List<Component> off = new ArrayList<>();

    public void setControlsFocusable(final boolean focusable) {
        off.forEach(c -> c.setFocusable(true));
        if (focusable && !off.isEmpty()) {
            off.get(0).requestFocusInWindow();
        }
        off.clear();
        if (!focusable) {
            turnOff(this);
        }
    }

    // Only the controls that Tab reaches, so panels and labels keep their default.
    private void turnOff(final Container parent) {
        for (final Component c : parent.getComponents()) {
            if (POLICY.accept(c)) {
                c.setFocusable(false);
                off.add(c);
            }
            turnOff((Container) c);
        }
    }

    private static class Policy extends LayoutFocusTraversalPolicy {
        @Override
        public boolean accept(final Component c) {
            return super.accept(c);
        }
    }
}
