/*
 * Edits a chip test source file and builds it. The editor text is saved to path, the Parser reads
 * that file back, and the Compiler output is listed in the lower pane, one line per command, with
 * the compiler's own messages in the same pane. path is shared by open, save and build.
 */
package ru.gallazo.ictester.windows;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.TesterMenuBar;
import ru.gallazo.ictester.compiler.Compiler;
import ru.gallazo.ictester.compiler.ParseException;
import ru.gallazo.ictester.compiler.Parser;
import ru.gallazo.ictester.compiler.data.CommandData;
import ru.gallazo.ictester.ui.UiUtils;

/**
 * Edits a chip test source and builds it, listing the compiled commands below the editor.
 */
public class TestBuilderWindow extends TesterWindow {

    final JTextArea editor = new JTextArea();
    final JTextArea output = new JTextArea();
    /**
     * Null until a file is opened or saved; saveFile asks for a name while it is null.
     */
    String path;

    public TestBuilderWindow() {
        super("Test builder", Application.getApp().getConfig().makeTesterWindow);
        // An instance initializer in an anonymous subclass attaches Open and Save to the menu
        // bar's items.
        setJMenuBar(new TesterMenuBar(this) {{
            miFileOpen.addActionListener(e -> openFile());
            miFileSave.addActionListener(e -> saveFile());
        }});
        final JButton build = new JButton("Build");
        build.addActionListener(e -> build());
        final JToolBar toolBar = new JToolBar();
        toolBar.add(build);
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        output.setFont(editor.getFont());
        output.setEditable(false);
        final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(editor), new JScrollPane(output));
        // The editor gets 70% of any extra height.
        split.setResizeWeight(0.7);
        add(toolBar, BorderLayout.NORTH);
        add(split);
    }

    private void openFile() {
        // Starts in the current file's folder, or in the default folder while path is null.
        final JFileChooser chooser = new JFileChooser(path);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                editor.setText(Files.readString(chooser.getSelectedFile().toPath()));
                editor.setCaretPosition(0);
                // Changed only after the read succeeds, so a failed open keeps the previous file
                // as the save target.
                path = chooser.getSelectedFile().getPath();
            } catch (IOException e) {
                UiUtils.errorMessageBox(this, "Can't read " + chooser.getSelectedFile());
            }
        }
    }

    /**
     * Writes the editor into its file, asking for a path when there is none; false if not saved.
     */
    private boolean saveFile() {
        if (path == null) {
            final JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            path = chooser.getSelectedFile().getPath();
        }
        try {
            // Overwrites the file completely with the editor text.
            Files.writeString(Path.of(path), editor.getText());
            return true;
        } catch (IOException e) {
            UiUtils.errorMessageBox(this, "Can't write " + path);
            return false;
        }
    }

    void build() {
        // The parser reads the file, not the editor, so saving first makes the build see the
        // current text; if the save is cancelled or fails, nothing is built.
        if (!saveFile()) {
            return;
        }
        output.setText("");
        try {
            final Compiler compiler = new Compiler(this::log);
            compiler.compile(new Parser().parse(path));
            for (final CommandData cmd : compiler.getData()) {
                // An entry with an empty name marks the start of a chip and prints only its name.
                if (cmd.name.isEmpty()) {
                    log("CHIP " + cmd.chip.name);
                    continue;
                }
                final StringBuilder line = new StringBuilder("    ").append(cmd.name);
                for (final int b : cmd.data) {
                    // Each data byte prints as two upper-case hex digits; 10 prints " 0A".
                    line.append(String.format(" %02X", b));
                }
                if (!cmd.source.isEmpty()) {
                    line.append("    # ").append(cmd.source);
                }
                log(line.toString());
            }
            log("Size: " + compiler.getDataSize());
        } catch (ParseException e) {
            // Parse errors show only their message, while other errors show their class name as
            // well.
            log(e.getMessage());
        } catch (IOException | RuntimeException e) {
            log(e.toString());
        }
    }

    private void log(String message) {
        output.append(message + "\n");
    }
}
