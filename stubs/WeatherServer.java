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
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/forecast/", exchange -> {
            Path file = Paths.get(args[1], exchange.getRequestURI().getPath().substring(10) + ".json");
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
