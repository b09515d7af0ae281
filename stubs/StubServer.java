// Stand-in for the location-info and weather servers, which can't be had here. JDK only.
// Start: java stubs/StubServer.java <port> <data folder>
//   GET /location?lat=..&lon=..  the nearest place of <data folder>/places.tsv as JSON
//                                (columns: id, name, subtitle, latitude, longitude, time zone)
//   GET /weather?id=..           <data folder>/weather/<id>.json, written by the run:
//                                {"current":{"temperature":t},"forecast":[{"start":gmt,"end":gmt,"temperature":t}]}
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/location", exchange -> {
            Map<String, String> query = query(exchange);
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            String[] best = null;
            double bestDistance = Double.MAX_VALUE;
            for (String line : Files.readAllLines(data.resolve("places.tsv"))) {
                String[] place = line.split("\t");
                if (place.length < 6) continue;
                double distance = distance(lat, lon, Double.parseDouble(place[3]), Double.parseDouble(place[4]));
                if (distance < bestDistance) {
                    best = place;
                    bestDistance = distance;
                }
            }
            if (best == null) {
                send(exchange, 404, "no places");
                return;
            }
            send(exchange, 200, String.format("{\"id\":\"%s\",\"name\":\"%s\",\"subtitle\":\"%s\",\"latitude\":%s,\"longitude\":%s,\"timeZone\":\"%s\"}",
                    best[0], best[1], best[2], best[3], best[4], best[5]));
        });
        server.createContext("/weather", exchange -> {
            Path file = data.resolve("weather").resolve(query(exchange).get("id") + ".json");
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readString(file));
            } else {
                send(exchange, 404, "no weather");
            }
        });
        server.start();
        return server;
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("stub server on http://localhost:" + args[0] + "/");
    }
}
