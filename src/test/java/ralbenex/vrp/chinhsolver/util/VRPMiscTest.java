package ralbenex.vrp.chinhsolver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.graphhopper.jsprit.io.algorithm.AlgorithmConfig;
import com.graphhopper.jsprit.io.algorithm.VehicleRoutingAlgorithms;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralbenex.vrp.chinhsolver.RoutePlanner;

class VRPMiscTest {

    @Test
    void createAlgoConfigReadsThePathOrTheBundledConfig(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("algo.xml");
        Files.writeString(xml, "<algorithm><iterations>7</iterations></algorithm>");
        assertEquals(7, VRPMisc.createAlgoConfig(xml.toString()).getXMLConfiguration().getInt("iterations"));

        AlgorithmConfig bundled = VRPMisc.createAlgoConfig(dir.resolve("none.xml").toString());
        RoutePlanner planner = new RoutePlanner().readInput("src/test/resources/problem.json").setTransportCostMatrix("euclide").buildModel();
        assertEquals(500, VehicleRoutingAlgorithms.createAlgorithm(planner.getVrpProblem(), bundled).getMaxIterations());
    }
}
