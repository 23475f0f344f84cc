package ralbenex.vrp.chinhsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShanghaiRoutePlannerTest {

    @TempDir
    Path dir;

    @Test
    void shanghaiModelCostsAndTimesTheRoutes() throws Exception {
        JsonNode solution = Runs.solve(dir, "-i", Runs.input("shanghai.json"), "-n", "100", "-m", "shanghai");
        JsonNode route = solution.path("routes").path(0);

        // 40 km around the square, each part at its bracket's rate per metre: 20 km at 0.002, 10 km
        // at 0.003 and 10 km at 0.004. Three drops (the return is none): 1 at 7.
        double variable = 0.002 * 20000 + 0.003 * 10000 + 0.004 * 10000 + 7;
        assertEquals(40000, route.path("distance").asDouble(), 1e-9);
        assertEquals(variable, route.path("variable_costs").asDouble(), 1e-9);
        assertEquals(50 + variable, solution.path("costs").asDouble(), 1e-9);
        // Waiting and loading are added to the travel from each job.
        assertEquals(40000 + 300 + 30 + 3, route.path("transport_time").asDouble(), 1e-9);

        Map<String, Double> durations = Map.of("s1", 300.0, "s2", 30.0, "s3", 3.0);
        double lastEnd = 0;
        for (JsonNode act : route.path("act")) {
            String job = act.path("job_id").asText();
            double start = Math.max(act.path("arr_time").asDouble(), act.path("theoretical_earliest_start_time").asDouble());
            assertEquals(start + 60 + durations.get(job), act.path("end_time").asDouble(), 1e-9, job);
            if (job.equals("s1")) {
                // The time window opens earlier by the waiting time.
                assertEquals(20000 - 100, act.path("theoretical_earliest_start_time").asDouble(), 1e-9);
            }
            lastEnd = act.path("end_time").asDouble();
        }
        assertTrue(route.path("end_time").asDouble() >= lastEnd);
    }
}
