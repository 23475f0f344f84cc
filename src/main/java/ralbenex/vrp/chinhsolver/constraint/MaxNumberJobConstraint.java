package ralbenex.vrp.chinhsolver.constraint;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.constraint.HardRouteConstraint;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.job.Shipment;
import com.graphhopper.jsprit.core.problem.misc.JobInsertionContext;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;

/**
 * Limits how many activities a vehicle's route may hold, read from "max_num_job" in the vehicle's
 * JSON user data.
 */
public class MaxNumberJobConstraint implements HardRouteConstraint {
  
  private int[] maxJobsOfVehicles;
  
  public MaxNumberJobConstraint(VehicleRoutingProblem inputVRPProblem) {
    // Slots are index - 1, so vehicle indices are expected to run from 1 to the number of
    // vehicles.
    this.maxJobsOfVehicles = new int[inputVRPProblem.getVehicles().size()];
    for (Vehicle vehicle: inputVRPProblem.getVehicles()) {
      // A vehicle's user data is read as a JsonNode; vehicles without any have no limit.
      JsonNode vehicleNode = (JsonNode) vehicle.getUserData();
      if (vehicleNode == null) continue;
      int maxNumJob = parseNumJob(vehicleNode.path("max_num_job"));
      this.maxJobsOfVehicles[vehicle.getIndex() - 1] = maxNumJob;
    }
  }

  @Override
  public boolean fulfilled(final JobInsertionContext insertionContext) {
    // The limit is that of the vehicle the job goes into; vehicles without user data have none.
    if (insertionContext.getNewVehicle().getUserData() != null) {
      int maxNumJob = this.maxJobsOfVehicles[insertionContext.getNewVehicle().getIndex() - 1];
      Job job = insertionContext.getJob();
      // A shipment adds two activities, pickup and delivery, so it needs two free slots. For
      // example, with max 4 and 2 activities on the route, 2 < 3 passes; with 3 activities, 3 < 3
      // fails.
      if (job instanceof Shipment) return insertionContext.getRoute().getActivities().size() < maxNumJob - 1;
      // A vehicle with user data but no numeric "max_num_job" gets 0, so no job can be inserted
      // into it.
      return insertionContext.getRoute().getActivities().size() < maxNumJob;
    } else {
      return true;
    }
  }

  // A missing or non-numeric value counts as 0
  private static int parseNumJob(JsonNode n) {
    if (!n.isMissingNode() && n.isNumber()) {
      return n.asInt();
    }
    return 0;
  }
}
