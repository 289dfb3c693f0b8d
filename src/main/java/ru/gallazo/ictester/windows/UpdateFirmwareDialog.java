/*
 * Shows the device's firmware next to the downloaded one, with its notes, and on Update writes the
 * new firmware into the device's flash. The firmware file is chosen by the device's hardware name,
 * and the Intel HEX file is turned into one flat image. The device is then switched to its
 * bootloader, and the flash is erased, written and read back for comparison. The work runs on its
 * own thread. Bootloader callbacks and the final result reach the labels through invokeLater.
 */
package ru.gallazo.ictester.windows;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import cz.pellenex.intelhex.DataListener;
import cz.pellenex.intelhex.IntelHexParser;
import ru.gallazo.avrbootloader.AvrBootloader;
import ru.gallazo.avrbootloader.BootloaderListener;
import ru.gallazo.ictester.Application;
import ru.gallazo.ictester.FirmwareDownloader;
import ru.gallazo.ictester.device.Device;
import ru.gallazo.ictester.device.DeviceInfo;
import ru.gallazo.ictester.ui.UiUtils;

/**
 * Shows the device's firmware, the new one and its notes; Update writes the device's hex file
 * into the flash through the AVR bootloader.
 */
public class UpdateFirmwareDialog extends JDialog implements BootloaderListener {

    private final DeviceInfo info;
    /**
     * Holds one hex file for each hardware name, keyed by file name.
     */
    private final FirmwareDownloader.Firmware firmware;
    private final JLabel operation = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar();
    private final JButton update = new JButton("Update");
    private final JButton close = new JButton("Close");

    public UpdateFirmwareDialog(Window owner, DeviceInfo info, FirmwareDownloader.Firmware firmware, String notes) {
        super(owner, "Update firmware", ModalityType.APPLICATION_MODAL);
        this.info = info;
        this.firmware = firmware;
        final JPanel versions = new JPanel(new GridLayout(0, 1));
        versions.add(new JLabel("Device firmware: " + info.version + ", build " + info.buildCode));
        versions.add(new JLabel("New firmware: " + firmware.version + ", build " + firmware.buildCode));
        final JTextArea notesArea = new JTextArea(notes, 12, 50);
        notesArea.setEditable(false);
        notesArea.setLineWrap(true);
        final JPanel buttons = new JPanel();
        buttons.add(update);
        buttons.add(close);
        final JPanel bottom = new JPanel(new BorderLayout(0, 4));
        bottom.add(operation, BorderLayout.NORTH);
        bottom.add(progress);
        bottom.add(buttons, BorderLayout.SOUTH);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        panel.add(versions, BorderLayout.NORTH);
        panel.add(new JScrollPane(notesArea));
        panel.add(bottom, BorderLayout.SOUTH);
        add(panel);
        update.addActionListener(e -> {
            // Both buttons and window closing stay off while the flash is written, so the dialog
            // cannot be left halfway through an update.
            update.setEnabled(false);
            close.setEnabled(false);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // Runs off the event thread, so the dialog can repaint the progress the bootloader
            // reports.
            new Thread(this::runUpdate).start();
        });
        close.addActionListener(e -> dispose());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    private void runUpdate() {
        final String error = update();
        SwingUtilities.invokeLater(() -> {
            // Only Close is enabled again, so each dialog makes at most one update attempt.
            close.setEnabled(true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            if (error == null) {
                operation.setText("Firmware updated");
            } else {
                operation.setText(error);
                UiUtils.errorMessageBox(this, error);
            }
        });
    }

    // Returns null on success, else what went wrong.
    private String update() {
        // The key is the hardware name plus ".hex"; hardware "v2" looks up "v2.hex".
        final byte[] hex = firmware.firmwares.get(info.hardware + ".hex");
        if (hex == null) {
            return "No firmware for hardware " + info.hardware;
        }
        final byte[] image;
        try {
            image = flashImage(hex);
        } catch (IOException e) {
            return e.getMessage();
        }
        final Device device = Application.getApp().getDevice();
        // Read before startBootloader, which closes the device and clears its port name.
        final String port = device.getConnectedPortName();
        try {
            device.startBootloader();
            // The bootloader opens the same port name, now that Device has released it.
            final AvrBootloader loader = new AvrBootloader(port, this);
            loader.open();
            try {
                loader.eraseFlash();
                loader.writeFlash(image);
                // Reads back as many bytes as were written and compares every one.
                if (!Arrays.equals(image, loader.readFlash(image.length))) {
                    return "Verification failed: the flash differs from the firmware";
                }
            } finally {
                // Closes the bootloader even when erase, write or read throws.
                loader.close();
            }
            return null;
        } catch (Exception e) {
            return "Update failed: " + e.getMessage();
        } finally {
            // Runs after every attempt that reached the bootloader step, whether it succeeded or
            // failed. A missing hex file or a parse error returns before this point.
            Application.getApp().clearLastDeviceInfo();
        }
    }

    // The hex file's data, 0xFF where it has none, up to its highest address.
    private static byte[] flashImage(byte[] hex) throws IOException {
        // Keyed by absolute address, so a second record at the same address replaces the first.
        final Map<Integer, byte[]> blocks = new HashMap<>();
        final IntelHexParser parser = new IntelHexParser(new ByteArrayInputStream(hex));
        parser.setDataListener(new DataListener() {
            @Override
            public void data(int address, byte[] data) {
                blocks.put(address, data);
            }

            @Override
            public void eof() {
            }
        });
        parser.parse();
        int size = 0;
        for (final Map.Entry<Integer, byte[]> block : blocks.entrySet()) {
            // The size ends at the highest byte used: records at 0x0000 of 16 bytes and at 0x0100
            // of 2 bytes give 0x102, which is 258.
            size = Math.max(size, block.getKey() + block.getValue().length);
        }
        final byte[] image = new byte[size];
        // Gaps between records stay 0xFF, so in the example bytes 16 to 255 are 0xFF. A file with
        // no data records gives an empty image.
        Arrays.fill(image, (byte) 0xFF);
        blocks.forEach((address, data) -> System.arraycopy(data, 0, image, address, data.length));
        return image;
    }

    @Override
    public void onOperation(Operation op) {
        // ERASE_FLASH shows as "erase flash".
        SwingUtilities.invokeLater(() -> operation.setText(op.name().replace('_', ' ').toLowerCase()));
    }

    @Override
    public void onProgress(float procent) {
        // The cast drops the fraction, so 99.7 shows as 99.
        SwingUtilities.invokeLater(() -> progress.setValue((int) procent));
    }
}
