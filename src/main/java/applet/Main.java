package applet;

import javax.swing.JApplet;

// The applet; DialogMessage shows its boxes on this applet's glass pane.
@SuppressWarnings("removal")
public class Main extends JApplet {

    private static Main applet;

    public Main() {
        applet = this;
    }

    public static Main getApplet() {
        return applet;
    }
}
