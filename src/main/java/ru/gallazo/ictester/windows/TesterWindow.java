package ru.gallazo.ictester.windows;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import ru.gallazo.ictester.utils.TesterConfiguration.WindowConfig;

/**
 * A tool window placed from its configuration entry and saved back to it. Closing the last
 * visible one exits, as File > Exit does.
 */
public class TesterWindow extends JFrame {

    private final WindowConfig config;

    TesterWindow(String title, WindowConfig config) {
        super(title);
        this.config = config;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        if (config.width > 0 && config.height > 0) {
            setBounds(config.x, config.y, config.width, config.height);
        } else {
            setSize(800, 600);
            setLocationRelativeTo(null);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                save(true);
                for (final Frame frame : Frame.getFrames()) {
                    if (frame instanceof TesterWindow && frame.isVisible()) {
                        return;
                    }
                }
                System.exit(0);
            }
        });
    }

    /**
     * Writes the bounds into the entry; hide also marks it not visible and hides the window.
     */
    public void save(boolean hide) {
        config.x = getX();
        config.y = getY();
        config.width = getWidth();
        config.height = getHeight();
        if (hide) {
            config.visible = false;
            setVisible(false);
        }
    }
}
