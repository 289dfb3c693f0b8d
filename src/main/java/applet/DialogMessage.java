/*
 * Builds a 500 by 136 message panel with a header strip, an icon with text, and a Close button,
 * then shows it centered on a new glass pane of the applet returned by Main.getApplet(). The
 * constructor fills in the header, icon and message, calls parent.setControlsFocusable(false),
 * installs the glass pane and makes it visible. closeDialog hides the glass pane and calls
 * setControlsFocusable(true). It runs when Close is clicked, or when Escape or Enter is pressed on
 * the button.
 */
package applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class DialogMessage extends JPanel {

    /**
     * Type codes double as indexes into icons, so their order must match that array; a type
     * outside 0 to 3 makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    public static final int TYPE_ERROR = 0;
    public static final int TYPE_INFO = 1;
    public static final int TYPE_QUESTION = 2;
    public static final int TYPE_WARNING = 3;

    /**
     * UIManager.getIcon returns null when the current look and feel has no icon under the key, in
     * which case the message shows text only.
     */
    private Icon error = UIManager.getIcon("OptionPane.errorIcon");
    private Icon info = UIManager.getIcon("OptionPane.informationIcon");
    private Icon question = UIManager.getIcon("OptionPane.questionIcon");
    private Icon warning = UIManager.getIcon("OptionPane.warningIcon");
    private Icon[] icons = {error, info, question, warning};
    private Form parent;

    private JButton jButtonClose;
    private JPanel jDataPanel;
    private JLabel jHeaderLabel;
    private JPanel jHeaderPanel;
    private JLabel jLabelMessage;
    private JSeparator jSeparator1;


    /**
     * Creates new form DialogMessage and shows it on the applet glass pane
     */
    public DialogMessage(Form parent, int type, String header, String message) {
        this.parent = parent;
        initComponents();
        jHeaderLabel.setText(header);
        jLabelMessage.setIcon(icons[type]);
        jLabelMessage.setText(message);

        // The size must be set before the centering below reads getWidth and getHeight; 136 is the
        // 30 pixel header plus the 106 pixel data panel.
        setSize(500, 136);
        parent.setControlsFocusable(false);
        GlassPane glassPane = new GlassPane();
        glassPane.add(this);

        // Centers on the parent: for an 800 by 600 parent, x = 400 - 250 = 150 and y = 300 - 68 =
        // 232. A parent smaller than the panel gives negative coordinates.
        int x = parent.getWidth() / 2 - getWidth() / 2;
        int y = parent.getHeight() / 2 - getHeight() / 2;
        setBounds(x, y, getWidth(), getHeight());
        // Each dialog replaces the applet's glass pane with a fresh one, so only the newest dialog
        // is shown.
        Main.getApplet().setGlassPane(glassPane);
        glassPane.setVisible(true);
    }

    /**
     * Hides whichever glass pane the applet currently holds and hands focus back to the parent's
     * controls; the panel itself stays attached to that hidden pane.
     */
    private void closeDialog() {
        Main.getApplet().getGlassPane().setVisible(false);
        parent.setControlsFocusable(true);
    }



    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Paints a vertical gradient from the top color at y 0 to the bottom color at the panel
        // height, filling the whole area itself instead of the default background.
        jHeaderPanel = new JPanel(){
            @Override
            protected void paintComponent(Graphics g) {
                GradientPaint paint = new GradientPaint(0, 0, NimbusGui.INFO_PANEL_TOP_COLOR, 0, getHeight(), NimbusGui.INFO_PANEL_BOTTOM_COLOR);
                // Paints on a copy of the Graphics so the gradient paint does not carry into later
                // painting; the copy is disposed right after.
                Graphics2D graphics2D = (Graphics2D)g.create();
                graphics2D.setPaint(paint);
                graphics2D.fillRect(0, 0, getWidth(), getHeight());
                graphics2D.dispose();
            }
        };
        jHeaderLabel = new JLabel();
        jDataPanel = new JPanel();
        jLabelMessage = new JLabel();
        jSeparator1 = new JSeparator();
        jButtonClose = new JButton();

        jHeaderPanel.setBorder(NimbusGui.DIALOG_PANEL_BORDER);
        jHeaderPanel.setPreferredSize(new Dimension(286, 30));

        jHeaderLabel.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N
        jHeaderLabel.setForeground(NimbusGui.SECTION_LABEL_FONT_COLOR);
        jHeaderLabel.setText("Header");

        GroupLayout jHeaderPanelLayout = new GroupLayout(jHeaderPanel);
        jHeaderPanel.setLayout(jHeaderPanelLayout);
        // The label follows a container gap, and a trailing gap of 447 that can grow without limit
        // keeps it left-aligned.
        jHeaderPanelLayout.setHorizontalGroup(
                jHeaderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jHeaderPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jHeaderLabel)
                                .addContainerGap(447, Short.MAX_VALUE))
        );
        jHeaderPanelLayout.setVerticalGroup(
                jHeaderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jHeaderLabel, GroupLayout.DEFAULT_SIZE, 30, Short.MAX_VALUE)
        );

        jDataPanel.setBackground(new Color(231, 233, 237));
        jDataPanel.setBorder(NimbusGui.DIALOG_PANEL_BORDER);
        jDataPanel.setPreferredSize(new Dimension(276, 75));

        jLabelMessage.setFont(NimbusGui.DEFAULT_FONT);

        jSeparator1.setPreferredSize(new Dimension(50, 2));

        jButtonClose.setFont(NimbusGui.DEFAULT_FONT);
        jButtonClose.setText("Close");
        jButtonClose.setPreferredSize( new Dimension(90, 28));
        jButtonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });
        jButtonClose.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jButtonCloseKeyPressed(evt);
            }
        });

        GroupLayout jDataPanelLayout = new GroupLayout(jDataPanel);
        jDataPanel.setLayout(jDataPanelLayout);
        // Each row adds up to the 500 pixel width: 6 + 488 + 6 for the message, and 404 + 90 + 6
        // to right-align the Close button.
        jDataPanelLayout.setHorizontalGroup(
                jDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                        .addGroup(jDataPanelLayout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(jLabelMessage, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                                .addGap(6, 6, 6))
                        .addGroup(GroupLayout.Alignment.TRAILING, jDataPanelLayout.createSequentialGroup()
                                .addContainerGap(404, Short.MAX_VALUE)
                                .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6))
        );
        // Heights sum to the data panel's 106: 6 + 50 message + 6 + 2 separator + 6 + 28 button +
        // 8.
        jDataPanelLayout.setVerticalGroup(
                jDataPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jDataPanelLayout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(jLabelMessage, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(6, 6, 6)
                                .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(8, 8, 8))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jHeaderPanel, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
                        .addComponent(jDataPanel, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
        );
        // There is no gap between the header and the data panel, and both are pinned at their
        // preferred heights, so the total stays 30 + 106 = 136.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jHeaderPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(jDataPanel, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>

    private void jButtonCloseActionPerformed(ActionEvent evt) {
        closeDialog();
    }

    /**
     * Key handling only applies while the Close button has focus. Escape closes directly, and
     * Enter goes through doClick, which fires the action listener and so closes as well.
     */
    private void jButtonCloseKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            closeDialog();
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            jButtonClose.doClick();
        }
    }

}
