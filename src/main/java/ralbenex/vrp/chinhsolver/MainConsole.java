/*
 * Entry point of the command-line solver. It parses the arguments with Apache Commons CLI against
 * the option set from createCmdLineOptions. It then prints help, prints the version name, or picks
 * a RoutePlanner from the -m value and hands it the parsed command line. Help is checked before
 * version, so passing both prints only help. Any exception from parsing or solving becomes a
 * one-line message on stderr, and the process exits with status 1.
 */
package ralbenex.vrp.chinhsolver;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ralbenex.vrp.chinhsolver.shanghai.ShanghaiRoutePlanner;

public class MainConsole {

  public static String getVersionName() {
    return "chinh-solver 3.6.7";
  }

  /**
   * Only declares the options; the defaults named in the descriptions are not set here. Options
   * such as maxRunningTime use the same text for the short and the long name.
   */
  public static Options createCmdLineOptions() {
    Options options = new Options()
        .addOption("i", "input", true, "Input file")
        .addOption("o", "output", true, "Output file")
        .addOption("a", "algorithm", true, "Algorithm configuration xml file")
        .addOption("c", "cost", true, "Costing matrix")
        .addOption("t", "thread", true, "Maximum number of threads will be use. Default = 4")
        .addOption("n", "maxIteration", true, "Maximum number of iterations. Default = 500")
        .addOption("maxRunningTime", "maxRunningTime", true,
            "Maximum number of iterations running time in minutes. Default = disabled")
        .addOption("maxIterationWithoutImprovement", "maxIterationWithoutImprovement", true,
            "Maximum number of iterations without improvement. Default = disabled")
        .addOption("h", "help", false, "help")
        .addOption("s", "constraints", true,
            "Set up constraints, valid values=capacity_timeWindow_deliveryOwnsOnly_deliveryOwnsFirst_allPickupsFirst_priorityJob_vehicleBreak_sameVehicle")
        .addOption("r", "routes", true,
            "File name or Id of initial routes (solution). Jobs assigned to vehicles will be preserved")
        .addOption("v", "verbose", false, "Print out best solution")
        .addOption("m", "costModel", true, "Select routing model. Valid values = default, shanghai")
        .addOption("version", "version", false, "Print out version number");
    options
        .addOption("process", "process", true, "Addtional requests to process solution")
        .addOption("eqJobAssignPenMult", "eqJobAssignPenMult", true,
            "Cost multiplier for num job discrepancy btw max job and min job driver");

    return options;
  }

  public static CommandLine parseCmdLine(String args[]) throws ParseException {

    Options options = createCmdLineOptions();
    // GnuParser throws ParseException for unknown options or a missing argument, and main turns
    // that into the failure message.
    CommandLineParser parser = new GnuParser();
    CommandLine cmdLine = parser.parse(options, args);
    return cmdLine;
  }

  /**
   * Return an instance of the routing model.
   */
  static RoutePlanner getRoutingModel(CommandLine cmdLine) {
    // Only the exact value "shanghai" selects the Shanghai planner; a missing -m, "default" or any
    // other text, including "Shanghai", falls back to RoutePlanner. Comparing from the literal
    // side keeps a missing option, where getOptionValue returns null, from throwing.
    if("shanghai".equals(cmdLine.getOptionValue("m"))){
      return new ShanghaiRoutePlanner();
    }
    return new RoutePlanner();
  }

  public static void main(String[] args) {
    try {
      CommandLine cmdLine = parseCmdLine(args);
      if (cmdLine.hasOption("h")) {
        HelpFormatter formatter = new HelpFormatter();
        // Builds a fresh Options instance for the help text; it lists the same options that were
        // parsed.
        formatter.printHelp("LyraPolicy", createCmdLineOptions());
      } else if (cmdLine.hasOption("version")) {
        System.out.println(getVersionName());
      } else {
        RoutePlanner rp = getRoutingModel(cmdLine);
        rp.run(cmdLine);
      }
    } catch (Exception exp) {
      // Prints only the exception message, with no stack trace; a null message prints as "null".
      System.err.println("Optimization failed. Reason: " + exp.getMessage());
      System.exit(1);
    }
  }
}
