// Stand-in for the release server, which is an outside program: it serves the client jars named
// Client-<build>.jar in one folder, under /releases/desktop/, and answers /build with the newest of them.
// Anything else, or a folder with no client jar, is answered 404. Listens on this machine only.
// Start: java -cp target/classes stubs/server/releases/ReleaseServer.java PORT FOLDER
package releases;

import com.elvovel.voidspace.VoidspaceVersionNumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class ReleaseServer {

    private static final String CLIENT_JAR = "Client-" + VoidspaceVersionNumber.NUMBER_PATTERN.pattern() + "\\.jar";
    private static final String DOWNLOAD_PATH = "/releases/desktop/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Release stand-in serving " + args[1] + " on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/build", exchange -> {
            byte[] newest = null;
            if (exchange.getRequestURI().getPath().equals("/build")) {
                try (Stream<Path> files = Files.list(folder)) {
                    newest = files.map(file -> file.getFileName().toString())
                        .filter(name -> name.matches(CLIENT_JAR))
                        .map(VoidspaceVersionNumber::fromString)
                        .max(Comparator.naturalOrder())
                        .map(build -> (build + "\n").getBytes(StandardCharsets.UTF_8))
                        .orElse(null);
                }
            }
            answer(exchange, newest);
        });
        server.createContext(DOWNLOAD_PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length());
            Path jar = folder.resolve(name);
            answer(exchange, name.matches(CLIENT_JAR) && Files.isRegularFile(jar) ? Files.readAllBytes(jar) : null);
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
