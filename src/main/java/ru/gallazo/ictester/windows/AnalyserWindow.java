/*
 * An empty tool window titled Analyser, with the shared menu bar, placed by its configuration
 * entry.
 */
package ru.gallazo.ictester.windows;

import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.TesterMenuBar;

public class AnalyserWindow extends TesterWindow {

    public AnalyserWindow() {
        super("Analyser", Application.getApp().getConfig().analyserWindow);
        setJMenuBar(new TesterMenuBar(this));
    }
}
