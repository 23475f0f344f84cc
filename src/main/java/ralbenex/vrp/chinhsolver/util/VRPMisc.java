package ralbenex.vrp.chinhsolver.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.AbstractJob;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.io.algorithm.AlgorithmConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide assistant methods to e.g. read/write files, create proper objects etc
 */
public class VRPMisc {

    private static final Logger LOG = LoggerFactory.getLogger(VRPMisc.class.getName());
    /**
     * Formats are tried in this order and the first that parses wins. The last format has no zone,
     * so it is read in the JVM's default time zone.
     */
    static SimpleDateFormat[] dateFormats = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mmX"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"),
            new SimpleDateFormat("MM/dd/yy HH:mm")
    };

    /**
     * Output is to the minute, with the JVM default zone's offset such as +07:00, or Z for UTC.
     */
    static SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");

    /**
     * Try to convert a string to epoch time, if format is appropriate
     * @param s
     * @return time in epoch, if string parse successfully. Otherwise return -1
     */
    public static double convertDateStrToEpoch(String s) {
        for (SimpleDateFormat format: dateFormats) {
            double d;
            try {
                d = format.parse(s).getTime();
                // Date.getTime is in milliseconds, so dividing by 1000.0 gives seconds and keeps
                // the millisecond fraction.
                return (d / 1000.0);
            }
            catch (final ParseException e) {
                // ignore to try other format
            }
        }
        LOG.trace("Cannot parse " + s);
        // -1 signals that no format matched, and callers must test for it.
        return -1;
    }

    /** Convert epoch time in second to date-string, if time greater than 20 years; otherwise return original as double */
    public static Object convertEpochToDateStr(double epochTimeInSeconds){
        // 20*365.25*86400 = 631,152,000 seconds. Smaller values are treated as durations and come
        // back as a Double; larger ones come back as a String.
        if( epochTimeInSeconds >  (20.0*365.25*86400)){
            // Sub-millisecond fractions are truncated by the long cast, and seconds are dropped by
            // the output format.
            return outDateFormat.format(new Date((long)( epochTimeInSeconds*1000.0 )));
        }else{
            return epochTimeInSeconds;
        }
    }

    /**
     * Create an AlgorithmConfig object from a given configUrl or the default config if configUrl does not match an existing file
     * @param configUrl path to the config file
     * @return the AlgorithmConfig as defined by the configUrl. If configUrl does not match an existing file, then it returns the AlgorithmConfig from the default config file "algorithmConfig.xml"
     */
    public static AlgorithmConfig createAlgoConfig( String configUrl){
        AlgorithmConfig algo = new AlgorithmConfig();
        try {
            File file = new File(configUrl) ;
            // A missing file falls back to algorithmConfig.xml on the classpath.
            if (!file.exists()){
                ClassLoader classLoader = VRPMisc.class.getClassLoader();
                algo.getXMLConfiguration().load(classLoader.getResource("algorithmConfig.xml"));
            } else {
                algo.getXMLConfiguration().load(file);
            }
        } catch (ConfigurationException ex) {
            // Load errors are only logged, so the returned config may hold no settings.
            LOG.error(ex.getMessage());
        }
        return algo;
    }

    /**
     * Read a text file, line by line and concatenate the result
     * @param fileName The path to the text file
     * @return The content of the text file
     * @throws IOException
     */
    public static String readTextFile(String fileName) throws IOException{
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String answer = "";
        String line;
        while( (line = reader.readLine()) != null ){
            // Line terminators are dropped and lines are joined with no separator.
            answer += line;
        }
        reader.close();
        return answer;
    }

    /**
     * Read the user_data in order to get the same_vehicle_tag from the job
     * @param job be considered
     * @return the same_vehicle_tag
     */
    public static String getSameVehicleTagFromUserData(Job job){
        String tag = null;
        // User data, when present, must be a JsonNode. The result is null when there is no user
        // data or no same_vehicle_tag.
        if( ((AbstractJob)job).getUserData() != null){
            JsonNode jobNode = (JsonNode)((AbstractJob)job).getUserData();
            if (!jobNode.isMissingNode()){
                JsonNode sameVehicleTag = jobNode.path("same_vehicle_tag");
                if (!sameVehicleTag.isMissingNode()){
                    tag = sameVehicleTag.asText();
                }
            }
        }
        return tag;
    }

    /**
     * Sequence of visited job activities on this route
     * @param r route to describe
     * @return vehicle id and job ids e.g. "Vehicle 1: 11-22-33-", for debug purpose
     */
    public static String getJobOrderIdsOnRoute(VehicleRoute r){
        // A null route gives an empty string. A non-job activity adds only "-", which shows as a
        // doubled dash.
        String answer = "";
        if (r != null){
            answer += "Vehicle " + r.getVehicle().getId() + ": ";
            for (TourActivity act: r.getActivities()){
                if (act instanceof TourActivity.JobActivity){
                    answer += ((TourActivity.JobActivity) act).getJob().getId() + "-";
                }else{
                    answer +=  "-";
                }
            }
        }
        return answer;
    }
}
