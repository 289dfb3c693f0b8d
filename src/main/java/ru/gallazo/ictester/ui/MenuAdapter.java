package ru.gallazo.ictester.ui;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A MenuListener whose methods do nothing, to override only those needed.
 */
public abstract class MenuAdapter implements MenuListener {

    @Override
    public void menuSelected(MenuEvent e) {
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }
}
