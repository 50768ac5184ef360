package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had here. HTTPS on port 4445 answers
 * POST /version/query with the data folder's version.json; both it and HTTP on port 8089, which the
 * app reaches as its proxy, serve the data folder's files/ with Content-Length, and a Range with 206
 * and the part asked for. Port 8090 is the HTTPS proxy: it tunnels each CONNECT to port 4445. Run it
 * with: java backend/Backend.java [data folder] [keystore], or start() it.
 */
public final class Backend {
    public static final int HTTPS_PORT = 4445;
    public static final int HTTP_PORT = 8089;
    public static final int TUNNEL_PORT = 8090;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Path data;
    private final HttpsServer https;
    private final HttpServer http;
    private final ServerSocket tunnel;

    private Backend(Path data, Path keystore) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/version/query", this::versionQuery);
        https.createContext("/", this::file);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", this::file);
        tunnel = new ServerSocket(TUNNEL_PORT, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the servers and the tunnel on the data folder, with the keystore (PKCS12, password changeit). */
    public static Backend start(Path data, Path keystore) throws Exception {
        Backend backend = new Backend(data, keystore);
        backend.https.start();
        backend.http.start();
        new Thread(backend::tunnel).start();
        return backend;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** Answers each CONNECT by joining the client to the HTTPS port, whatever host it names. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> {
                    try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), HTTPS_PORT)) {
                        InputStream in = c.getInputStream();
                        for (int end = 0; end < 4; ) {
                            int b = in.read();
                            if (b < 0) return;
                            end = (b == "\r\n\r\n".charAt(end)) ? end + 1 : (b == '\r' ? 1 : 0);
                        }
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        Thread up = new Thread(() -> pipe(in, server));
                        up.start();
                        pipe(server.getInputStream(), c);
                        up.join();
                    } catch (IOException | InterruptedException ignored) {
                    }
                }).start();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies until either end closes, then ends the other side's sending. */
    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void versionQuery(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, Files.readAllBytes(data.resolve("version.json")));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path root = data.resolve("files").normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            send(exchange, 200, body);
            return;
        }
        int from = Integer.parseInt(matcher.group(1));
        int to = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        send(exchange, 206, java.util.Arrays.copyOfRange(body, from, to + 1));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        Path keystore = Paths.get(args.length > 1 ? args[1] : "target/backend.p12");
        start(data, keystore);
        System.out.println("backend: https://127.0.0.1:" + HTTPS_PORT + ", http://127.0.0.1:" + HTTP_PORT + " and CONNECT on " + TUNNEL_PORT + " on " + data);
    }
}
