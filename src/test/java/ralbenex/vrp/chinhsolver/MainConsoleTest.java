/*
 * Exercises MainConsole from the outside: help and version output, failing runs in a separate JVM,
 * verbose printing and stop rules. Normal output is captured through Runs.stdout. The failing runs
 * read the child process's standard error and its exit code.
 */
package ralbenex.vrp.chinhsolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.cli.Option;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainConsoleTest {

    @TempDir
    Path dir;

    @Test
    void helpListsEveryOption() throws Exception {
        String help = Runs.stdout(() -> MainConsole.main(new String[]{"-h"}));
        for (Option option : MainConsole.createCmdLineOptions().getOptions()) {
            // Each option must appear in the form -short,--long.
            assertTrue(help.contains("-" + option.getOpt() + ",--" + option.getLongOpt()), option.getOpt());
        }
    }

    @Test
    void versionIsPrinted() throws Exception {
        assertEquals("chinh-solver 3.6.7", Runs.stdout(() -> MainConsole.main(new String[]{"-version"})).trim());
    }

    @Test
    void mistakenRunsFailWithExitCode1() throws Exception {
        assertMistaken("Optimization failed. Reason:", "-o", dir.resolve("x.json").toString());
        // Unparseable JSON given to -i must surface the name of Jackson's parse exception.
        assertMistaken("JsonParseException", "-i", "{ not json");
    }

    private static void assertMistaken(String expected, String... args) throws Exception {
        // The four leading slots hold the java binary, -cp, the test classpath and the main class,
        // so the child runs MainConsole with the given arguments and its exit code can be read.
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = MainConsole.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).start();
        // Standard error is read to its end before waiting, and the exit code must be 1.
        String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(stderr.contains(expected), stderr);
    }

    @Test
    void verbosePrintsTheBestSolution() throws Exception {
        String printed = Runs.stdout(() -> Runs.solve(dir, "-i", Runs.input("problem.json"), "-n", "20", "-v"));
        assertTrue(printed.contains("detailed solution"), printed);
        // The printed detailed solution must list the shipment's delivery activity.
        assertTrue(printed.contains("deliverShipment"), printed);
    }

    @Test
    void everyGivenStopRuleApplies() {
        // The time limit (0.6 s) stops a search that the other two rules would let run for hours.
        JsonNode solution = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Runs.solve(dir,
            "-i", Runs.input("problem.json"), "-t", "2", "-n", "100000000",
            "-maxRunningTime", "0.01", "-maxIterationWithoutImprovement", "100000000"));
        // Even though the time limit cuts the run short, every job must still be placed.
        assertEquals(0, solution.path("no_unassigned_jobs").asInt());
    }
}
