/*
 * Checks three ways of costing geo.json's single out-and-back route: the great-circle formula, a
 * matrix file, and a matrix web service started for the test. Each case solves through Runs and
 * compares the route's distance, and in some cases its times and cost, with numbers worked out
 * from the two legs.
 */
package ralbenex.vrp.chinhsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * geo.json: one van from the depot (0,0) to a1 (lon 0.01, lat 0) and back.
 */
class CostMatrixTest {

    /** 0.01 degree of the equator, on a sphere of radius 6371 km. */
    static final double LEG_KM = 6371 * Math.toRadians(0.01);

    @TempDir
    Path dir;

    @Test
    void greatCircleGivesKilometres() throws Exception {
        JsonNode solution = Runs.solve(dir, "-i", Runs.input("geo.json"), "-n", "10", "-c", "greatCircle");
        // Two legs of 0.01 degree, about 1.112 km each, give about 2.224 km, and great circle
        // reports a transport time equal to that distance.
        assertEquals(2 * LEG_KM, solution.path("distance").asDouble(), 0.01);
        assertEquals(solution.path("distance").asDouble(), solution.path("transport_time").asDouble(), 1e-9);
    }

    @Test
    void matrixFileCostsTheRoutes() throws Exception {
        // depot -> a1: 500 m, 50 s; a1 -> depot: 700 m, 80 s.
        JsonNode solution = Runs.solve(dir, "-i", Runs.input("geo.json"), "-n", "10", "-c", Runs.input("matrix.csv"));
        JsonNode route = solution.path("routes").path(0);
        assertEquals(500, route.path("act").path(0).path("last_distance").asDouble(), 1e-9);
        assertEquals(50, route.path("act").path(0).path("last_transport_time").asDouble(), 1e-9);
        // 500 + 700 = 1200 m and 50 + 80 = 130 s, and the cost equals the 1200 of distance.
        assertEquals(1200, route.path("distance").asDouble(), 1e-9);
        assertEquals(130, route.path("transport_time").asDouble(), 1e-9);
        assertEquals(1200, solution.path("costs").asDouble(), 1e-9);
    }

    @Test
    void matrixWebServiceCostsTheRoutes() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again so the stub can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/MatrixService.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            // Waiting for the stub's listening line keeps the query from racing the stub's
            // startup.
            assertTrue(line != null && line.contains("listening"), line);
            JsonNode solution = Runs.solve(dir, "-i", Runs.input("geo.json"), "-n", "10",
                "-c", "http://127.0.0.1:" + port + "/matrix?profile=car");
            // The expected distance is the two great-circle legs in metres, 2000 times LEG_KM,
            // about 2224.
            assertEquals(2000 * LEG_KM, solution.path("distance").asDouble(), 0.01);
        } finally {
            service.destroy();
        }
    }
}
