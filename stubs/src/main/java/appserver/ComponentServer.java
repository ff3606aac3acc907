package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stand-in for the web server of a managed component, which can't be had here. A GET serves the
 * file at the request's path under the folder (registration documents, alert lists), 404 when
 * there is none; a POST (a recovery request) is logged with its body and answered 202.
 */
public class ComponentServer implements HttpHandler {

    private static final Logger logger = Logger.getLogger(ComponentServer.class);

    private final File folder;

    public ComponentServer(File folder) {
        this.folder = folder;
    }

    /**
     * Arguments: the port and the folder to serve.
     */
    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ComponentServer(folder));
        server.start();
        logger.info("Serving " + folder.getAbsolutePath() + " on port " + server.getAddress().getPort());
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                logger.info("POST " + path + ": " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(202, -1);
                return;
            }
            File file = new File(folder, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
