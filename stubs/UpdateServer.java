// A stand-in for the firmware update server. Serves "last" (the highest build number among the
// sub-folders of the firmware folder) and "tester-<N>.rom" (a package built from <folder>/<N>/).
// Run: java stubs/UpdateServer.java <port> <firmware folder>
// and start the program with -Dictester.firmwareUrl=http://localhost:<port>/

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final File build = new File(folder, path.replaceAll("\\D", ""));
            final byte[] answer = path.equals("/last") ? String.valueOf(lastBuild(folder)).getBytes()
                    : path.matches("/tester-\\d+\\.rom") && build.isDirectory() ? pack(build) : null;
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server on http://localhost:" + args[0] + "/");
    }

    static int lastBuild(File folder) {
        int last = 0;
        for (final File build : folder.listFiles()) {
            if (build.isDirectory() && build.getName().matches("\\d+")) {
                last = Math.max(last, Integer.parseInt(build.getName()));
            }
        }
        return last;
    }

    // A prefix up to a 0 byte, then a zip whose first ten bytes read "CHIPTESTER".
    static byte[] pack(File build) throws IOException {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        final File[] files = build.listFiles(f -> f.getName().matches("version|build_number|notes\\.txt|.*\\.hex"));
        Arrays.sort(files);
        try (ZipOutputStream zos = new ZipOutputStream(zip, StandardCharsets.US_ASCII)) {
            for (final File file : files) {
                final byte[] data = Files.readAllBytes(file.toPath());
                // Sizes and CRC set up front go into the local header: flags 0, no data descriptor.
                final ZipEntry entry = new ZipEntry(file.getName());
                final CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                entry.setSize(data.length);
                entry.setCompressedSize(deflatedSize(data));
                zos.putNextEntry(entry);
                zos.write(data);
                zos.closeEntry();
            }
        }
        final byte[] zipData = zip.toByteArray();
        System.arraycopy("CHIPTESTER".getBytes(), 0, zipData, 0, 10);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("TESTER ROM " + build.getName()).getBytes());
        out.write(0);
        out.write(zipData);
        return out.toByteArray();
    }

    static long deflatedSize(byte[] data) {
        final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        final byte[] buffer = new byte[4096];
        long size = 0;
        while (!deflater.finished()) {
            size += deflater.deflate(buffer);
        }
        deflater.end();
        return size;
    }
}
