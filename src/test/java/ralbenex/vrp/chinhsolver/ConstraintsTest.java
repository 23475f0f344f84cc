/*
 * End-to-end checks that each constraint named after -s shapes the solver's JSON answer, run
 * through Runs on the two inputs described below. Most tests read which vehicle carries a job, or
 * why a job stays unassigned. One builds the model without solving and reads the restriction table
 * directly. Several constraint names are joined with underscores, as in
 * capacity_timeWindow_vehicleBreak.
 */
package ralbenex.vrp.chinhsolver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleImpl;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralbenex.vrp.chinhsolver.constraint.VehicleRestrictionConstraint;

/**
 * rules.json: two vans of capacity 3 at one depot; V1 has a break, V2 ends by 50.
 * restrict.json: the car C1 at the west depot, the car N50 and the bus B1 at the east one.
 */
class ConstraintsTest {

    @TempDir
    Path dir;

    private JsonNode solve(String input, String constraints) throws Exception {
        // Each solve works in the per-test temporary directory.
        return Runs.solve(dir, "-i", Runs.input(input), "-n", "200", "-s", constraints);
    }

    /**
     * Returns the reason of the first unassigned entry for that job, or null when the job was
     * assigned; a caller that calls contains on that null fails with a NullPointerException.
     */
    private static String reason(JsonNode solution, String jobId) {
        for (JsonNode r : solution.path("unassigned_reasons")) {
            if (r.path("job_id").asText().equals(jobId)) return r.path("reason").asText();
        }
        return null;
    }

    @Test
    void capacity() throws Exception {
        JsonNode solution = solve("rules.json", "capacity");
        assertTrue(reason(solution, "big").contains("capacity"));
        for (JsonNode route : solution.path("routes")) {
            // Only the first load dimension is checked, against the vans' capacity of 3.
            assertTrue(route.path("max_load").path(0).asInt() <= 3);
        }
    }

    @Test
    void timeWindowAndVehicleBreak() throws Exception {
        JsonNode solution = solve("rules.json", "capacity_timeWindow_vehicleBreak");
        assertTrue(reason(solution, "late").contains("time window"));
        boolean hasBreak = false;
        for (JsonNode route : solution.path("routes")) {
            for (JsonNode act : route.path("act")) {
                // The operation start is recovered as end time minus operation time, since the
                // answer reports end times.
                double start = act.path("end_time").asDouble() - act.path("operation_time").asDouble();
                if (act.path("job_id").asText().equals("tw")) {
                    assertTrue(start >= 100 && start <= 200, act.toString());
                }
                if (act.path("type").asText().equals("break")) {
                    hasBreak = true;
                    assertEquals("V1", route.path("vehicle_id").asText());
                    // The break must start between 20 and 40 and last 15, and only V1 may take
                    // one.
                    assertTrue(start >= 20 && start <= 40, act.toString());
                    assertEquals(15, act.path("operation_time").asDouble(), 1e-9);
                }
            }
        }
        // Without this flag, the loop would also pass on a solution with no break at all.
        assertTrue(hasBreak);
    }

    @Test
    void restrictJobsToSpecificVehicles() throws Exception {
        JsonNode solution = solve("restrict.json", "restrictJobsToSpecificVehicles");
        Map<String, String> vehicles = Runs.vehicleOfJob(solution);
        assertEquals("C1", vehicles.get("r1")); // "@car, #N50", although it lies east
        assertTrue(vehicles.get("r2").matches("N50|B1"), vehicles.get("r2"));
        // r4 excludes every car and B1 as well, which leaves no vehicle it may use.
        assertTrue(reason(solution, "r4").contains("VehicleRestriction")); // "#@car,#B1"
    }

    @Test
    void includedAndExcludedItemsCombine() {
        // Builds the model only, with the "euclide" matrix, so the restriction table is read
        // without any search.
        RoutePlanner planner = new RoutePlanner().readInput(Runs.input("restrict.json")).setTransportCostMatrix("euclide").buildModel();
        VehicleRoutingProblem problem = planner.getVrpProblem();
        // The table is indexed first by job index, then by vehicle index.
        boolean[][] isAllowed = new VehicleRestrictionConstraint(problem).getIsAllowed();
        Map<String, Vehicle> vehicles = new HashMap<>();
        // Vehicles are found by id, so the expected rows do not depend on the order that
        // getVehicles returns.
        for (Vehicle v : problem.getVehicles()) vehicles.put(v.getId(), v);

        String[] order = {"C1", "N50", "B1"};
        Map<String, boolean[]> expected = Map.of(
            "r1", new boolean[]{true, false, false},  // "@car, #N50"
            "r2", new boolean[]{false, true, true},   // ["N50","@bus"]
            "r3", new boolean[]{true, true, true},    // no rule
            "r4", new boolean[]{false, false, false}); // "#@car,#B1"
        expected.forEach((jobId, allowed) -> {
            int job = problem.getJobs().get(jobId).getIndex();
            boolean[] actual = new boolean[order.length];
            for (int i = 0; i < order.length; i++) actual[i] = isAllowed[job][vehicles.get(order[i]).getIndex()];
            assertArrayEquals(allowed, actual, jobId);
        });
    }

    @Test
    void skill() throws Exception {
        // r3 needs the fridge of the east bus, although it lies west.
        assertEquals("B1", Runs.vehicleOfJob(solve("restrict.json", "skill")).get("r3"));
    }

    @Test
    void sameVehicle() throws Exception {
        // r4 lies east and r5 west; they share the tag T.
        Map<String, String> vehicles = Runs.vehicleOfJob(solve("restrict.json", "capacity_sameVehicle"));
        assertEquals(vehicles.get("r5"), vehicles.get("r4"));
    }

    @Test
    void maxNumJob() throws Exception {
        // C1 takes 1 activity, N50 and B1 2 each: the shipment (2 activities) fits on neither
        // once the five services are placed.
        JsonNode solution = solve("restrict.json", "maxNumJob");
        Map<String, Integer> limits = Map.of("C1", 1, "N50", 2, "B1", 2);
        for (JsonNode route : solution.path("routes")) {
            // The activity count of each route must stay within its vehicle's limit.
            assertTrue(route.path("no_activities").asInt() <= limits.get(route.path("vehicle_id").asText()));
        }

        // A single vehicle with max_num_job 1 cannot take a shipment.
        String single = "{\"addresses\": [{\"id\": \"d\", \"lon\": 0, \"lat\": 0}, {\"id\": \"a\", \"lon\": 1, \"lat\": 0}],"
            + "\"vehicle_types\": [{\"id\": \"t\", \"capacity\": [9]}],"
            + "\"vehicles\": [{\"id\": \"V\", \"type_id\": \"t\", \"start_address\": {\"id\": \"d\"}, \"max_num_job\": 1}],"
            + "\"shipments\": [{\"id\": \"sh\", \"pickup_address\": {\"id\": \"d\"}, \"delivery_address\": {\"id\": \"a\"}, \"size\": [1]}]}";
        JsonNode alone = Runs.solve(dir, "-i", single, "-n", "20", "-s", "capacity_maxNumJob");
        // A shipment needs a pickup and a delivery, two activities against a limit of 1, so it
        // stays out and is put down to MaxNumberJob.
        assertFalse(Runs.vehicleOfJob(alone).containsKey("sh"));
        assertTrue(reason(alone, "sh").contains("MaxNumberJob"));

        // A vehicle that a library caller adds without user data has no limit, also when routes
        // are reported under lowest-index vehicles.
        RoutePlanner planner = new RoutePlanner().readInput(single).setSolutionProcessing("LowIdxVeh1st").setTransportCostMatrix("euclide");
        // The input's single vehicle lends its type and start location to W, which is built
        // without user data and so has no max_num_job.
        Vehicle v = planner.getProblemBuilder().getAddedVehicles().iterator().next();
        planner.getProblemBuilder().addVehicle(VehicleImpl.Builder.newInstance("W").setType(v.getType())
            .setStartLocation(v.getStartLocation()).setReturnToDepot(false).build());
        // outputSolution(null) returns the answer as a JSON string, which is parsed to find who
        // carries sh; only W can, since V's limit of 1 rules it out.
        String withW = planner.buildModel().setSolutionCostCalculator("0").setConstraints("capacity_maxNumJob")
            .setMaxIteration(20).buildAlgorithm().optimize(10).outputSolution(null);
        assertEquals("W", Runs.vehicleOfJob(Runs.MAPPER.readTree(withW)).get("sh"));
    }
}
