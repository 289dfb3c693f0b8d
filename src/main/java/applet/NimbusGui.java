/*
 * Shared look constants: two panel colours, a section label colour, a one-pixel line border for
 * dialog panels, and a plain 12-point font.
 */
package applet;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

// Colours, border and font of the applet's look.
public interface NimbusGui {

    Color INFO_PANEL_TOP_COLOR = new Color(214, 217, 223);
    Color INFO_PANEL_BOTTOM_COLOR = new Color(169, 176, 190);
    Color SECTION_LABEL_FONT_COLOR = new Color(35, 48, 70);
    Border DIALOG_PANEL_BORDER = BorderFactory.createLineBorder(new Color(146, 151, 161));
    Font DEFAULT_FONT = new Font("Tahoma", Font.PLAIN, 12);
}
