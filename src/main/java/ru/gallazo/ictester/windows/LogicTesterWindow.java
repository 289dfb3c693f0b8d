/*
 * An empty tool window titled Logic tester, with the shared menu bar, placed by its configuration
 * entry.
 */
package ru.gallazo.ictester.windows;

import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.TesterMenuBar;

public class LogicTesterWindow extends TesterWindow {

    public LogicTesterWindow() {
        super("Logic tester", Application.getApp().getConfig().logicTesterWindow);
        setJMenuBar(new TesterMenuBar(this));
    }
}
