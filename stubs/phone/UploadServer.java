package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the upload and update server, on localhost. Its settings are system properties:
 * server.port (8765 by default), server.dir, where each upload N is stored as N.bin with its query
 * fields in N.txt (target/uploads by default), and server.version, the version that the update
 * check offers (1.0.0 by default). It answers:
 * <ul>
 * <li>POST /upload?fields: stores the body and the fields;</li>
 * <li>GET /update/check: {@code <update version="..."/>};</li>
 * <li>GET /update/jar: the update, and records the fetch in server.dir/update-fetched.txt.</li>
 * </ul>
 */
public class UploadServer {

    public static HttpServer start() throws IOException {
        File dir = new File(System.getProperty("server.dir", "target/uploads"));
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
                Integer.getInteger("server.port", 8765)), 0);
        server.createContext("/upload", exchange -> {
            int count = dir.list((d, name) -> name.endsWith(".bin")).length + 1;
            Files.copy(exchange.getRequestBody(), new File(dir, count + ".bin").toPath());
            Files.write(new File(dir, count + ".txt").toPath(),
                    exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8));
            System.out.println("UploadServer: stored upload " + count + ", " + exchange.getRequestURI().getRawQuery());
            answer(exchange, "OK");
        });
        server.createContext("/update/check", exchange ->
                answer(exchange, "<update version=\"" + System.getProperty("server.version", "1.0.0") + "\"/>"));
        server.createContext("/update/jar", exchange -> {
            Files.write(new File(dir, "update-fetched.txt").toPath(), "fetched\n".getBytes(StandardCharsets.UTF_8));
            answer(exchange, "update");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server, then MicroEmulator with the given arguments, if any.
     */
    public static void main(String[] args) throws Exception {
        start();
        if (args.length > 0) {
            org.microemu.app.Main.main(args);
        }
    }
}
