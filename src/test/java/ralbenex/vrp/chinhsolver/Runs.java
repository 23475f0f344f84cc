package ralbenex.vrp.chinhsolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

/**
 * Runs the solver as MainConsole.main joins it, on the inputs under src/test/resources.
 */
final class Runs {

    static final ObjectMapper MAPPER = new ObjectMapper();

    static String input(String name) {
        return "src/test/resources/" + name;
    }

    /** Solves with the given options and reads the solution written to dir. */
    static JsonNode solve(Path dir, String... args) throws Exception {
        File out = dir.resolve("solution.json").toFile();
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-o";
        all[args.length + 1] = out.getPath();
        CommandLine cmdLine = MainConsole.parseCmdLine(all);
        MainConsole.getRoutingModel(cmdLine).run(cmdLine);
        return MAPPER.readTree(out);
    }

    /** What the code prints on System.out while it runs. */
    static String stdout(Action action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }

    interface Action {
        void run() throws Exception;
    }

    /** The vehicle id of each routed job. */
    static Map<String, String> vehicleOfJob(JsonNode solution) {
        Map<String, String> vehicles = new LinkedHashMap<>();
        for (JsonNode route : solution.path("routes")) {
            for (JsonNode act : route.path("act")) {
                vehicles.put(act.path("job_id").asText(), route.path("vehicle_id").asText());
            }
        }
        return vehicles;
    }
}
