/*
 * Downloads firmware packages and release notes over HTTP and unpacks them in memory. Every
 * request goes through connect, which builds the URL from the ictester.firmwareUrl system property
 * or the built-in base, sends a GET and turns any non-200 status into an IOException whose message
 * ends in the code. getFirmware drops a prefix up to the first zero byte, rewrites the first ten
 * bytes of the rest so ZipInputStream can read it, then gathers known text entries and .hex
 * payloads into a Firmware. getFullReleaseNotes calls getFirmware once per build in a range and
 * joins the notes.
 */
package ru.gallazo.ictester;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwareDownloader {
    private static final String USER_AGENT = "Tester software";
    private static final String BASE_URL = "https://updates.example/content/sch/chip-tester/firmware/";

    /**
     * Holds one unpacked package; version and notes stay null, and buildCode stays -1, when the
     * archive lacks the matching entry, and firmwares maps each .hex entry name to its bytes.
     */
    public static class Firmware {
        public final String version;
        public final int buildCode;
        public final String notes;
        public final Map<String, byte[]> firmwares;

        Firmware(String version, int buildCode, String notes, Map<String, byte[]> firmwares) {
            this.version = version;
            this.buildCode = buildCode;
            this.notes = notes;
            this.firmwares = firmwares;
        }
    }


    /**
     * The body is read with its line breaks removed and parsed as an int, so a body of "12\n"
     * yields 12; a non-numeric body throws NumberFormatException.
     */
    public static int getLastVersion() throws IOException {
        HttpURLConnection connection = connect("last");
        String response = readResponseAsString(connection);
        connection.disconnect();
        return Integer.parseInt(response);
    }

    public static Firmware getFirmware(int buildNumber) throws IOException {
        HttpURLConnection connection = connect("tester-" + buildNumber + ".rom");
        byte[] responseData = readResponseAsByteArray(connection);
        // The prefix must be removed first, because restoreZipHeader checks and patches offsets 0
        // to 9 of what remains.
        byte[] zipData = skipFirmwarePrefix(responseData);
        restoreZipHeader(zipData);
        InputStream is = new ByteArrayInputStream(zipData);
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry zipEntry = zis.getNextEntry();

        String version = null;
        int buildCode = -1;
        String notes = null;
        Map<String, byte[]> firmwares = new HashMap<>();
        // Entries with other names that do not end in .hex are skipped; a repeated .hex name
        // replaces the earlier bytes in the map.
        while (zipEntry != null) {
            switch (zipEntry.getName()) {
                case "version":
                    version = readZipEntryAsString(zis);
                    break;
                case "build_number":
                    // A build_number entry that is not a plain integer makes the whole call fail
                    // with NumberFormatException.
                    buildCode = Integer.parseInt(readZipEntryAsString(zis));
                    break;
                case "notes.txt":
                    notes = readZipEntryAsString(zis);
                    break;
                default:
                    if (zipEntry.getName().endsWith(".hex")) {
                        firmwares.put(zipEntry.getName(), readZipEntryAsByteArray(zis));
                    }
                    break;
            }
            zis.closeEntry();
            zipEntry = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();

        return new Firmware(version, buildCode, notes, firmwares);
    }

    public static String getFullReleaseNotes(int fromBuild, int toBuild) throws IOException {
        StringBuilder notes = new StringBuilder();
        // fromBuild is exclusive and toBuild inclusive: from 3 to 5 fetches builds 4 and 5, and if
        // fromBuild >= toBuild nothing is fetched and an empty string is returned. Each build
        // costs a full package download.
        for (int buildCode = fromBuild + 1; buildCode <= toBuild; buildCode++) {
            try {
                Firmware firmware = getFirmware(buildCode);
                if (firmware.notes != null) {
                    notes.append(firmware.notes);
                    // Each present note is followed by a blank line, so a non-empty result ends
                    // with two newlines.
                    notes.append("\n\n");
                }
            } catch (IOException exception) {
                // connect reports a missing build as "Wrong response code: 404", so such builds
                // are skipped while other I/O failures abort the whole call.
                if (!exception.getMessage().contains(": 404")) {
                    throw exception;
                }
            }
        }
        return notes.toString();
    }

    // Drops everything up to and including the first zero byte, which must lie within the first 256 bytes.
    private static byte[] skipFirmwarePrefix(byte[] responseData) throws IOException {
        for (int i = 0; i < responseData.length; i++) {
            if (responseData[i] != 0) {
                continue;
            }
            // Example: in a 10-byte response whose first zero is at index 3, the result holds the
            // 6 bytes from index 4 to 9; a first zero at index 300, or no zero at all, ends in the
            // exception.
            if (i <= 255) {
                byte[] result = new byte[responseData.length - i - 1];
                for (int j = 0; j < result.length; j++) {
                    result[j] = responseData[j + i + 1];
                }
                return result;
            }
            break;
        }
        throw new IOException("Corrupted firmware package");
    }

    private static void restoreZipHeader(byte[] data) throws IOException {
        // The size check covers the ten fixed offsets below. Each patch throws unless the byte
        // holds the given character, so a mismatch at a later offset throws after earlier bytes
        // were already changed in place.
        if (data.length < 100) {
            throw new IOException("wrong response size");
        }
        patchArrayItem(data, 0, 'C', 0x50);
        patchArrayItem(data, 1, 'H', 0x4b);
        patchArrayItem(data, 2, 'I', 0x03);
        patchArrayItem(data, 3, 'P', 0x04);
        patchArrayItem(data, 4, 'T', 0x14);
        patchArrayItem(data, 5, 'E', 0x00);
        patchArrayItem(data, 6, 'S', 0x00);
        patchArrayItem(data, 7, 'T', 0x00);
        patchArrayItem(data, 8, 'E', 0x08);
        patchArrayItem(data, 9, 'R', 0x00);
    }

    private static void patchArrayItem(byte[] data, int offset, char expectedValue, int newValue) throws IOException {
        if (data[offset] != expectedValue) {
            throw new IOException("corrupted firmware package");
        }
        data[offset] = (byte)newValue;
    }

    private static HttpURLConnection connect(String res) throws IOException {
        // Setting the system property redirects every request; the resource name is appended
        // directly, so the base must end with a slash.
        URL url = new URL(System.getProperty("ictester.firmwareUrl", BASE_URL) + res);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", USER_AGENT);

        // Any status other than 200 fails here, and getFullReleaseNotes relies on this message
        // format to recognise 404.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Wrong response code: " + connection.getResponseCode());
        }
        return connection;
    }

    private static String readResponseAsString(HttpURLConnection con) throws IOException {
        // Lines are concatenated with no separator; closing the reader also closes the
        // connection's input stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        }
    }

    private static byte[] readResponseAsByteArray(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream is = connection.getInputStream()) {
            int numRead;
            byte[] data = new byte[65536];
            while ((numRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, numRead);
            }
        }
        return buffer.toByteArray();
    }

    private static String readZipEntryAsString(ZipInputStream zis) throws IOException {
        // The reader is not closed, since that would close the shared ZipInputStream and stop the
        // entry loop; readLine returns null at the end of the current entry. Lines are rejoined
        // with \n, so "1.2\n" yields "1.2".
        BufferedReader in = new BufferedReader(new InputStreamReader(zis, StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            if (response.length() > 0) {
                response.append('\n');
            }
            response.append(inputLine);
        }
        return response.toString();
    }

    private static byte[] readZipEntryAsByteArray(ZipInputStream zis) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        // The ZipInputStream signals the end of the current entry with -1, which ends the loop.
        while ((len = zis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }


    public static void main(String...args) throws IOException {
        // With these bounds only build 105 is fetched and its notes printed.
        System.out.println(getFullReleaseNotes(104, 105));
    }
}
