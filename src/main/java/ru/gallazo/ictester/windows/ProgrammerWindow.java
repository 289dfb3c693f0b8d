/*
 * An empty tool window titled Programmer, with the shared menu bar, placed by its configuration
 * entry.
 */
package ru.gallazo.ictester.windows;

import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.TesterMenuBar;

public class ProgrammerWindow extends TesterWindow {

    public ProgrammerWindow() {
        super("Programmer", Application.getApp().getConfig().programmerWindow);
        setJMenuBar(new TesterMenuBar(this));
    }
}
