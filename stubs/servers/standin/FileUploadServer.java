// A stand-in for the file-upload server (filesystem.example), for tests and the start command: it
// takes the multipart POST to sftpupload/ that aal/networking/FileSystemController sends (parts
// file_name, environment, file) over HTTPS on 127.0.0.2:443, stores the file under its file_name
// in a folder, and answers with the JSON of FileSystemResponse, whose error is null on success.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUploadServer {

    // bound where the hosts file (stubs/hosts) points the name
    private static final String HOST = "filesystem.example";
    private static final int PORT = 443;
    private static final String PATH = "/sftpupload/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"");

    private File mDir;
    private HttpsServer mServer;

    public synchronized void start(File dir) throws IOException {
        mDir = dir;
        mDir.mkdirs();
        mServer = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        mServer.setHttpsConfigurator(Tls.configurator(false));
        mServer.createContext(PATH, exchange -> {
            try {
                upload(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "Internal Server Error", e.getMessage(), null);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    // Not synchronized: HttpServer.stop waits for the upload in hand, which takes this lock
    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "Not Found", "No such service", null);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        Map<String, byte[]> parts = boundary.find() ? parts(body, boundary.group(1)) : new HashMap<>();
        if (!parts.containsKey("file_name") || !parts.containsKey("file")) {
            reply(exchange, 400, "Bad Request", "Parts file_name and file are required", null);
            return;
        }
        String fileName = new String(parts.get("file_name"), StandardCharsets.UTF_8);
        File target = new File(mDir, fileName);
        target.getParentFile().mkdirs();
        // Written under a hidden name first, so a reader of the folder sees only whole files
        File temporary = new File(target.getParentFile(), "." + target.getName());
        Files.write(temporary.toPath(), parts.get("file"));
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        reply(exchange, 200, null, "File uploaded", fileName);
    }

    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int position = indexOf(data, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length + 2; // after the delimiter's line end
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String error, String message, String fileName)
            throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("timestamp", Instant.now().toString());
        response.addProperty("status", String.valueOf(status));
        response.addProperty("error", error);
        response.addProperty("message", message);
        response.addProperty("path", PATH);
        if (fileName != null) {
            JsonObject data = new JsonObject();
            data.addProperty("file_id", fileName);
            response.add("data", data);
        }
        byte[] bytes = new GsonBuilder().serializeNulls().create().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
