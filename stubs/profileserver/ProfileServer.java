// Replacement for the profile lookup server, which can't be had here (stubs/, see README).
// GET /api/<username> answers users/<username>.json, else {"hello":"notfound"}; GET /pictures/<file>
// serves the placeholder pictures the data names. "{base}" in the data becomes this server's own
// address, so that its answers point at itself.
// Start: java -cp target/classes profileserver.ProfileServer [port] [data folder]
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ProfileServer {

    private final HttpServer server;
    private final Path folder;

    public ProfileServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::lookup);
        server.createContext("/pictures/", this::picture);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        Path file = file(exchange, "users", ".json");
        String answer = file == null ? "{\"hello\":\"notfound\"}"
                : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base());
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange exchange) throws IOException {
        Path file = file(exchange, "pictures", "");
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }

    /** The file that the last part of the request's path names in the given data folder, or null. */
    private Path file(HttpExchange exchange, String kind, String suffix) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path file = folder.resolve(kind).resolve(name + suffix);
        return name.matches("[\\w.-]+") && Files.isRegularFile(file) ? file : null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ProfileServer server = new ProfileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/profileserver"));
        System.out.println("Serving profiles at " + server.base() + "api/");
    }
}
