package ralbenex.vrp.chinhsolver.constraint;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.AbstractJob;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.constraint.HardRouteConstraint;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.misc.JobInsertionContext;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.util.PrintUtils;

/***
 * constraint that check if a vehicles is allowed to serve a job/shipment
 * 
 * the contraint is defined in the "allowed_vehicles" field of a job/shipment
 * can be a comma-separated string or an array
 * An item refers to a vehicle id, or to a vehicle type if it contains @
 * An item is included, or excluded if it contains #
 * E.g.:  "@car" -> only vehicle type car is allowed
 *        N50, N51 ->  only vehicle N50, and N51 are allowed
 *        #@big_bus -> vehicle type big_bus is excluded, other vehicle type are all allowed
 *        #N56 -> vehicle N56 is exluded, other vehicles are allowed
 */
public class VehicleRestrictionConstraint implements HardRouteConstraint {

    private final static Logger LOG 
        = LoggerFactory.getLogger(VehicleRestrictionConstraint.class.getName());
    /**
     * Rows are indexed by job index and columns by vehicle index. A true cell means that vehicle
     * may serve that job.
     */
    boolean[][] isAllowed; //index_job, index_vehicle => is allowed

    public VehicleRestrictionConstraint(VehicleRoutingProblem problem) {
        parseParams(problem);
    }

    public boolean[][] getIsAllowed(){
        return isAllowed;
    }

    @Override
	public boolean fulfilled(JobInsertionContext jic) {
        // The check uses the vehicle the job would be inserted into. With no rules, every vehicle
        // is allowed, because all cells start true.
        int vehicleIndex = jic.getNewVehicle().getIndex();
        int jobIndex = jic.getJob().getIndex();
        // Precondition: job and vehicle indices must be below the table sizes fixed in
        // parseParams.
        boolean allowed = isAllowed[jobIndex][vehicleIndex];
        if (!allowed){
            // Only rejections are logged, and only at trace level.
            LOG.trace("Vehicle " + jic.getNewVehicle().getId() 
                + " serving jobId=" + jic.getJob().getId() + ": " + allowed);
        }
        return allowed;
	}

    private void parseParams(VehicleRoutingProblem problem) {
        //setup default values, depend on the number of jobs
        int nJobs = problem.getJobsInclusiveInitialJobsInRoutes().size() 
            + problem.getJobs().size();
        // The table has one extra row and column, so an index equal to the job or vehicle count
        // still fits.
        isAllowed = new boolean[nJobs + 1][];
        for (int i = 0; i < nJobs + 1; i++){
            isAllowed[i] = new boolean[problem.getVehicles().size() + 1];
            for (int j = 0; j < isAllowed[i].length; j++){
                // Every cell defaults to true, so a job with no rules, or no usable rules, accepts
                // every vehicle.
                isAllowed[i][j] = true;
            }
        }
        //for each job, set which vehicle is allowed
        for (Job job : problem.getJobs().values()) {
            // Only jobs from getJobs() that are AbstractJob get their rules applied. All other
            // rows stay all true.
            if (! (job instanceof AbstractJob)) continue;
            setRestrictionOfJob(job, problem);
        }

        //print table job.id x is_allowed for each vehicle
        if (LOG.isDebugEnabled()) {
            String[] sHeaders = new String[]{"JobIndex             ", "Restriction Rules","Allowed Vehicles                       "};
            // The table has one row per job in getJobs().
            String[][] sContens = new String[problem.getJobs().size()][];
            int lineNo = 0;
            for (Job job : problem.getJobs().values()) {
                if (! (job instanceof AbstractJob)) continue;
                int i = job.getIndex();
                String s = "";
                for(Vehicle v : problem.getVehicles()){
                    int j = v.getIndex();
                    if (isAllowed[i][j]) s += v.getId() + ", ";
                }
                sContens[lineNo] = new String[]{job.getId(), getRestrictionRules(job), s};
                lineNo++;
            }
            LOG.debug("Job restriction\n" + PrintUtils.tableToString(sContens, sHeaders));
        }
    }

    /**
     * get job.allowed_vehicles field from the job's user data (json)
     */
    private String getRestrictionRules(Job job){
        // An empty result means no rule, and the caller then leaves the job's row all true.
        String restrictionRules = "";
        if (((AbstractJob) job).getUserData() == null) return restrictionRules;

        JsonNode jobNode = ((JsonNode) ((AbstractJob) job).getUserData());
        // path() returns a missing node rather than null, so the later calls need no null check.
        if (jobNode.isMissingNode()) return restrictionRules;

        JsonNode restrictionNode = jobNode.path("allowed_vehicles");
        //restriction is defined as a array, e.g., ["type1", "id3"]
        if (!restrictionNode.isMissingNode() && restrictionNode.isArray()){
            for(JsonNode n : restrictionNode) {
                // Array items are joined with a trailing comma, e.g. ["@car","N50"] becomes
                // "@car,N50,". The empty last item is skipped when the string is split.
                restrictionRules += n.asText() + ",";
            }        
        } else{  //restriction is defined as a single string, e.g., "type1,id3"
            // For a JSON null, asText gives "null". For an absent field it gives "". Both end up
            // as no rule.
            restrictionRules = restrictionNode.asText();
            if (restrictionRules.contentEquals("null") || restrictionRules.contentEquals("undefined"))
                restrictionRules = "";
        }
        return restrictionRules;
    }

    /**
     * get list of allowed, plus excluded, vehicle ids and types for the job;
     * loop through all vehicles and compute whether they are allowed or not 
     */
    private void setRestrictionOfJob(Job job, VehicleRoutingProblem problem){
        String restrictionRules = getRestrictionRules(job);
        String sAllowedIndividual = "";
        String sBlockedIndividual = "";
        String sAllowedType = "";
        String sBlockedType = "";
    
        //parse the restriction rules due to vehicle (id) or vehicle_type
        for (String rule : restrictionRules.split(",")){
            // Spaces around an item, as in "N50, N51", are not part of the id or type.
            rule = rule.trim();
            if (rule.isEmpty()) continue;
            //strings containing #@ are excluded vehicle type
            if (rule.contains("#@")) {
                // "#@" must be tested before "@" and "#", since such an item contains both. Names
                // are wrapped in "_" so that contains() matches whole names only, e.g. "_N5_" is
                // not found in "_N50_".
                sBlockedType += "_" + rule.replaceFirst("#@", "") + "_";
            } else if(rule.contains("@")) { //strings containing @ are included vehicle type
                sAllowedType += "_" + rule.replaceFirst("@", "") + "_";
            } else if(rule.contains("#")) { //strings containing # are excluded vehicle id
                sBlockedIndividual += "_" + rule.replaceFirst("#", "") + "_";
            } else { //all the rests are accepted vehicle id
                sAllowedIndividual += "_" + rule + "_";
            }
        }

        int jobIndex = job.getIndex();
        for(Vehicle v : problem.getVehicles()){
            int vehicleIndex = v.getIndex();
            String sTypeId = v.getType().getTypeId();
            String sId = v.getId();
            // Allowed when no item is included or the vehicle matches an included id or type,
            // and it matches no excluded id or type.
            isAllowed[jobIndex][vehicleIndex] =
                ((sAllowedType.isEmpty() && sAllowedIndividual.isEmpty())
                    || sAllowedType.contains("_" + sTypeId + "_")
                    || sAllowedIndividual.contains("_" + sId + "_"))
                && !sBlockedType.contains("_" + sTypeId + "_")
                && !sBlockedIndividual.contains("_" + sId + "_");
        }
    }
}
