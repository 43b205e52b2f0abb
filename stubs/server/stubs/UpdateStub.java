// Stand-in for the update server (http://www.examplecorp.example/download/ in app/update/UpdateFragment).
// Serves versionLowStrain.txt and lowStrain.zip from a folder given at its start.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GET /download/&lt;name&gt; answers the file &lt;folder&gt;/&lt;name&gt; (200), or 404 when there is no such file.
 * The app's setting: update.base = http://127.0.0.1:&lt;port&gt;/download/
 * Run: java stubs/server/stubs/UpdateStub.java port folder
 */
public class UpdateStub {

    public static final String BASE_PATH = "/download/";

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/stubs/UpdateStub.java <port> <folder>");
            System.exit(2);
        }
        Server s = start(Integer.parseInt(args[0]), new File(args[1]));
        s.verbose = true;
        System.out.println("UpdateStub listening on 127.0.0.1:" + s.port() + " serving " + new File(args[1]).getAbsolutePath()
                + " at " + s.baseUrl());
        System.out.flush();
    }

    /** Starts serving folder on 127.0.0.1:port (0 = any free port) and returns at once. */
    public static Server start(int port, File folder) throws IOException {
        Server s = new Server(folder);
        s.open(port);
        return s;
    }

    public static Server start(int port, String folder) throws IOException {
        return start(port, new File(folder));
    }

    public static class Server {
        private final File folder;
        private HttpServer http;
        private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        volatile boolean verbose;

        Server(File folder) {
            this.folder = folder;
        }

        void open(int port) throws IOException {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", this::handle);
            http.start();
        }

        public int port() {
            return http.getAddress().getPort();
        }

        /** http://127.0.0.1:port/download/ - the value for the app's update.base setting. */
        public String baseUrl() {
            return "http://127.0.0.1:" + port() + BASE_PATH;
        }

        public void stop() {
            http.stop(0);
        }

        /** "METHOD path status" of every request, in order. */
        public List<String> requests() {
            synchronized (requests) {
                return new ArrayList<>(requests);
            }
        }

        private void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            int status;
            byte[] body;
            File file = null;
            if (path.startsWith(BASE_PATH)) {
                String name = path.substring(BASE_PATH.length());
                // one plain file name, nothing outside the folder
                if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".")) {
                    file = new File(folder, name);
                }
            }
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                status = 405;
                body = "method not allowed\n".getBytes(StandardCharsets.UTF_8);
            } else if (file != null && file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain; charset=utf-8"
                        : path.endsWith(".zip") ? "application/zip" : "application/octet-stream");
            } else {
                status = 404;
                body = ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
            }
            requests.add(ex.getRequestMethod() + " " + path + " " + status);
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + " (" + body.length + " bytes)");
                System.out.flush();
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        }
    }
}
