// A stand-in for the update server (appstore.example), for tests and the start command: over HTTPS
// on 127.0.0.3:443 it serves ota/app/last_release.json (read by dta/updates/LastReleaseGetter) and
// the apk that the JSON's "path" names (fetched by UpdateApkDownloader as ota/app/<path>), both
// from a folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    // bound where the hosts file (stubs/hosts) points the name
    private static final String HOST = "appstore.example";
    private static final int PORT = 443;
    private static final String PATH = "/ota/app/";

    private File mDir;
    private HttpsServer mServer;

    public synchronized void start(File dir) throws IOException {
        mDir = dir;
        mServer = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        mServer.setHttpsConfigurator(Tls.configurator(false));
        mServer.createContext(PATH, exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mDir, exchange.getRequestURI().getPath().substring(PATH.length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
