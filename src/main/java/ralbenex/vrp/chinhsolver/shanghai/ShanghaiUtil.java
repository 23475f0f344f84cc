/*
 * Reads the waiting (index 0) and loading (index 1) durations stored as a double[] in a Location's
 * user data, returning 0 when the data is absent, is not a double[], or is too short.
 */
package ralbenex.vrp.chinhsolver.shanghai;

import com.graphhopper.jsprit.core.problem.Location;

public class ShanghaiUtil {
    public static double getWaitingTime(Location loc){
        try {
            if (loc.getUserData() == null) return 0;
            double[] d = ((double[]) loc.getUserData());
            return d != null? d[0]: 0;
        } catch (Exception ex){
            return 0.0;
        }
    }

    public static double getLoadingTime(Location loc){
        try {
            if (loc.getUserData() == null) return 0;
            double[] d = ((double[]) loc.getUserData());
            return d != null? d[1]: 0;
        } catch (Exception ex){
            return 0.0;
        }
    }
}
