package ralbenex.vrp.chinhsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutePlannerTest {

    static final double EPS = 1e-9;

    @TempDir
    Path dir;

    /**
     * Depot (0,0); d1 (-10,0), sh1 from (0,10) to (0,-10), p1 (10,10), s1 (10,0). One van serves
     * all around the square: 4 legs of 10 and 2 diagonals of 10*sqrt(2).
     */
    @Test
    void solvesServicesOfEachTypeAndAShipment() throws Exception {
        JsonNode solution = Runs.solve(dir, "-i", Runs.input("problem.json"), "-n", "200");
        double distance = 40 + 20 * Math.sqrt(2);

        assertEquals(distance, solution.path("distance").asDouble(), EPS);
        assertEquals(100, solution.path("fixed_costs").asDouble(), EPS);
        assertEquals(distance, solution.path("variable_costs").asDouble(), EPS);
        assertEquals(100 + distance, solution.path("costs").asDouble(), EPS);
        assertEquals(19, solution.path("service_time").asDouble(), EPS);
        assertEquals(distance, solution.path("transport_time").asDouble(), EPS);
        assertEquals(19 + distance, solution.path("time").asDouble(), EPS);
        assertEquals(3, solution.path("no_pickups").asInt()); // service, pickup, shipment pickup
        assertEquals(2, solution.path("no_deliveries").asInt());
        assertEquals(1, solution.path("no_routes").asInt());
        assertEquals(0, solution.path("no_unassigned_jobs").asInt());

        JsonNode route = solution.path("routes").path(0);
        assertEquals(distance, route.path("distance").asDouble(), EPS);
        assertEquals(5, route.path("no_activities").asInt());
        // The delivery d1 (size 4) is on board from the start.
        assertEquals(4, route.path("act").path(0).path("load_before").path(0).asInt());
        double travelled = 0;
        int load = 4, maxLoad = 4;
        for (JsonNode act : route.path("act")) {
            travelled += act.path("last_distance").asDouble();
            assertEquals(travelled, act.path("distance").asDouble(), EPS);
            assertEquals(load, act.path("load_before").path(0).asInt());
            load = act.path("load_after").path(0).asInt();
            maxLoad = Math.max(maxLoad, load);
            assertEquals(0, act.path("capacity_violation_after").path(0).asInt());
        }
        assertEquals(5, load); // 4 delivered, 3 + 2 picked up, the shipment's 1 both ways
        assertEquals(maxLoad, route.path("max_load").path(0).asInt());
        JsonNode end = route.path("return_to_depot");
        assertEquals(distance, end.path("distance").asDouble(), EPS);
        assertEquals(distance, travelled + end.path("last_distance").asDouble(), EPS);
        assertEquals(route.path("end_time").asDouble(), end.path("arr_time").asDouble(), EPS);

        // The same problem given as JSON text.
        String text = Files.readString(Path.of(Runs.input("problem.json")));
        assertEquals(100 + distance, Runs.solve(dir, "-i", text, "-n", "200").path("costs").asDouble(), EPS);
    }

    @Test
    void initialRoutesStayOnTheirVehicles() throws Exception {
        Map<String, String> fromFile = Runs.vehicleOfJob(
            Runs.solve(dir, "-i", Runs.input("problem.json"), "-n", "50", "-r", Runs.input("initial.json")));
        assertEquals("V2", fromFile.get("s1"));
        assertEquals("V2", fromFile.get("sh1"));

        Map<String, String> byId = Runs.vehicleOfJob(
            Runs.solve(dir, "-i", Runs.input("problem.json"), "-n", "50", "-r", "keep"));
        assertEquals("V2", byId.get("p1"));
    }

    @Test
    void lowIdxVeh1stReportsRoutesUnderTheEarlierVehicle() throws Exception {
        // The initial route keeps all jobs on V2; V1 is of the same type and unused.
        JsonNode solution = Runs.solve(dir, "-i", Runs.input("problem.json"), "-n", "50", "-r", "keep",
            "-process", "LowIdxVeh1st");
        assertEquals(1, solution.path("no_routes").asInt());
        assertEquals("V1", solution.path("routes").path(0).path("vehicle_id").asText());

        // V3's route comes first; V1 drives the other route, and neither V2 (limit 0) nor V3
        // (limit 2) may take V1's three jobs, so each route keeps its own vehicle.
        Map<String, String> vehicles = Runs.vehicleOfJob(Runs.solve(dir, "-i", Runs.input("lowidx.json"), "-n", "20",
            "-s", "maxNumJob", "-r", "k", "-process", "LowIdxVeh1st"));
        assertEquals("V3", vehicles.get("j4"));
        assertEquals("V1", vehicles.get("j1"));

        // V2 and V3 drive, V1 is unused, no max-job check: the routes go to V1 and V2.
        vehicles = Runs.vehicleOfJob(Runs.solve(dir, "-i", Runs.input("lowidx.json"), "-n", "20",
            "-r", "m", "-process", "LowIdxVeh1st"));
        assertEquals(Set.of("V1", "V2"), Set.copyOf(vehicles.values()));
    }

    @Test
    void eqJobAssignPenMultBalancesRouteSizes() throws Exception {
        // Three jobs lie east, one west; the job "near" sits by the depot. Capacity 3 needs two vans.
        assertEquals(List.of(1, 3), routeSizes(Runs.solve(dir, "-i", Runs.input("balance.json"), "-n", "200")));
        assertEquals(List.of(2, 2), routeSizes(
            Runs.solve(dir, "-i", Runs.input("balance.json"), "-n", "200", "-eqJobAssignPenMult", "1")));
    }

    private static List<Integer> routeSizes(JsonNode solution) {
        List<Integer> sizes = new ArrayList<>();
        for (JsonNode route : solution.path("routes")) sizes.add(route.path("no_activities").asInt());
        Collections.sort(sizes);
        return sizes;
    }
}
