/*
 * Stand-in for a road-routing matrix web service, for trying and testing `-c http://...`
 * (DistanceMatrixBuilder.queryMatrixFromWebService) where no such service can be had. It is not
 * part of the solver. It answers any POST of {"points": [[lon, lat], ...], "out_arrays": [...]}
 * with {"distances": [[...]], "times": [[...]]}: the great-circle distance in metres between each
 * pair of points, row = from and column = to, and the time in seconds at one fixed speed.
 *
 * Start it with the JDK alone: java stubs/MatrixService.java 8989
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatrixService {

    static final double EARTH_RADIUS_M = 6371000.0;
    static final double SPEED_M_PER_S = 50 / 3.6; // 50 km/h

    static final Pattern POINTS = Pattern.compile("\"points\"\\s*:\\s*\\[(.*?\\])\\s*\\]", Pattern.DOTALL);
    static final Pattern POINT = Pattern.compile("\\[\\s*(-?[0-9.eE+-]+)\\s*,\\s*(-?[0-9.eE+-]+)\\s*\\]");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Matrix service listening on port " + port);
    }

    static String answer(String body) {
        // The points are the [lon, lat] pairs of the "points" array.
        List<double[]> points = new ArrayList<>();
        Matcher array = POINTS.matcher(body);
        if (array.find()) {
            Matcher m = POINT.matcher(array.group(1));
            while (m.find()) {
                points.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            }
        }
        StringBuilder distances = new StringBuilder("[");
        StringBuilder times = new StringBuilder("[");
        for (int i = 0; i < points.size(); i++) {
            distances.append(i > 0 ? ",[" : "[");
            times.append(i > 0 ? ",[" : "[");
            for (int j = 0; j < points.size(); j++) {
                double d = greatCircleMetres(points.get(i), points.get(j));
                distances.append(j > 0 ? "," : "").append(d);
                times.append(j > 0 ? "," : "").append(d / SPEED_M_PER_S);
            }
            distances.append("]");
            times.append("]");
        }
        return "{\"distances\":" + distances + "],\"times\":" + times + "]}";
    }

    static double greatCircleMetres(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1, dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
