/*
 * Builds the routing model from the shared test problem with RoutePlanner and renders it through
 * VrpJsonWriter's toString. It then checks the parsed fleet, vehicle, vehicle-type and service
 * entries, and finally checks that write to a stream yields the same JSON tree.
 */
package ralbenex.vrp.chinhsolver.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import ralbenex.vrp.chinhsolver.RoutePlanner;

class VrpJsonWriterTest {

    @Test
    void writesTheProblem() throws Exception {
        RoutePlanner planner = new RoutePlanner().readInput("src/test/resources/problem.json").setTransportCostMatrix("euclide").buildModel();
        VrpJsonWriter writer = new VrpJsonWriter(planner.getVrpProblem(), null, null, null);
        JsonNode problem = new ObjectMapper().readTree(writer.toString());

        assertEquals("FINITE", problem.path("fleet_size").asText());
        assertEquals(2, problem.path("vehicles").size());
        assertEquals("depot", problem.path("vehicles").path(0).path("start_address").path("id").asText());
        assertEquals("van", problem.path("vehicle_types").path(0).path("id").asText());
        assertEquals(100, problem.path("vehicle_types").path(0).path("fixed_costs").asDouble(), 1e-9);
        // The services, not the shipment.
        assertEquals(3, problem.path("services").size());
        // Index 2 is the third service entry, which must be the delivery with size 4 and a window
        // ending at 1000.
        JsonNode delivery = problem.path("services").path(2);
        assertEquals("delivery", delivery.path("type").asText());
        assertEquals(1000, delivery.path("time_window").path("end").asDouble(), 1e-9);
        assertEquals(4, delivery.path("size").path(0).asInt());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(out);
        // Comparing parsed trees rather than text lets the check ignore whitespace and field order
        // between toString and write.
        assertEquals(problem, new ObjectMapper().readTree(out.toByteArray()));
    }
}
