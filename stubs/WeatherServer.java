/*
 * Stand-in for the weather server, which can't be had; it forecasts nothing. Answers
 * GET /forecast/LAT,LNG with the file DIR/LAT,LNG.json, and 404 when there is none.
 * Run: java stubs/WeatherServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WeatherServer {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/forecast/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/forecast/".length()) + ".json");
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
