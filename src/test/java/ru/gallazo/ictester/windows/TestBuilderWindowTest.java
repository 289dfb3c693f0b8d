/*
 * Starts the Application and finds its TestBuilderWindow among the open frames. On the Swing
 * thread, it builds one valid and one invalid chip source, then checks the listing, the error
 * text, and that build writes the editor text to the window's path.
 */
package ru.gallazo.ictester.windows;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ru.gallazo.ictester.Application;

class TestBuilderWindowTest {

    @Test
    void buildShowsCommandsAndErrors() throws Exception {
        // Not a @TempDir: the shutdown hook saves the configuration there at exit.
        final Path home = Files.createTempDirectory("ictester");
        System.setProperty("user.home", home.toString());
        Application.main(new String[0]);
        final Path file = home.resolve("t.icc");
        final String[] out = new String[2];
        // The components are used only on the event thread, and the results leave it through the
        // array.
        SwingUtilities.invokeAndWait(() -> {
            final TestBuilderWindow window = (TestBuilderWindow) Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof TestBuilderWindow).findFirst().get();
            // Setting path directly gives build a file to write to without a save dialog.
            window.path = file.toString();
            window.editor.setText("CHIP 7400\nPINS 14\nVCC 14\nGND 7\nINPUTS 1 2\nSET 1=1 2=1\nTEST 3=0\nEND\n");
            window.build();
            out[0] = window.output.getText();
            window.editor.setText("CHIP X\nPINS 14\nFOO 2\nEND\n");
            window.build();
            out[1] = window.output.getText();
        });
        // Each command line shows its data in hex and the source line it came from, and a final
        // Size line follows the commands.
        assertEquals("CHIP 7400\n    CMD_INIT_16 43 80\n    CMD_SET_ALL_16 83 81    # SET 1=1 2=1\n"
                + "    CMD_TEST_16 04 00 00 00    # TEST 3=0\n    CMD_END\nSize: 18\n", out[0]);
        assertTrue(out[1].startsWith(file + ":3: "), out[1]);
        // The file holds the second, failing text, so build writes the editor text even when
        // parsing fails.
        assertEquals("CHIP X\nPINS 14\nFOO 2\nEND\n", Files.readString(file));
    }
}
