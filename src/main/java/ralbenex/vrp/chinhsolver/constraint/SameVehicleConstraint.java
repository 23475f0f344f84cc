/*
 * Hard route constraint that keeps jobs sharing a same_vehicle_tag in their JSON user data on one
 * route. The constructor reads each job's tag into an array indexed by job index. It then
 * registers a state updater that, as routes are visited, records under each tag name the route
 * holding a job with that tag. fulfilled compares the route being inserted into with the route
 * recorded for the job's tag. The updater and the constraint share the same tag array and
 * StateManager.
 */
package ralbenex.vrp.chinhsolver.constraint;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.algorithm.state.StateId;
import com.graphhopper.jsprit.core.algorithm.state.StateManager;
import com.graphhopper.jsprit.core.algorithm.state.StateUpdater;
import com.graphhopper.jsprit.core.problem.AbstractJob;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.constraint.HardRouteConstraint;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.misc.JobInsertionContext;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.ActivityVisitor;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.util.PrintUtils;
import ralbenex.vrp.chinhsolver.util.VRPMisc;

public class SameVehicleConstraint implements HardRouteConstraint {

  /**
   * Records, per tag, the route of the most recently visited job with that tag. If jobs of one tag
   * sit on several routes, the last route visited overwrites the earlier ones.
   */
  static class VehicleTagInRouteMemorizer implements StateUpdater, ActivityVisitor {
    private StateManager stateManager;
    private VehicleRoute route;
    private String[] tagArray;

    public VehicleTagInRouteMemorizer(StateManager stateManager, String[] tagArray) {
      this.stateManager = stateManager;
      this.tagArray = tagArray;
    }

    /**
     * Keeps the route so that visit can store it for each tagged activity.
     */
    @Override public void begin(VehicleRoute route) {
      this.route = route;
    }

    @Override public void visit(TourActivity activity) {
      if (activity instanceof TourActivity.JobActivity) {
        Job job = ((TourActivity.JobActivity) activity).getJob();
        String tag = tagArray[job.getIndex()];

        if (tag != null) {
          // The tag text itself is the state name, and fulfilled reads with the same name, so both
          // sides meet on one problem state.
          StateId id = stateManager.createStateId(tag);
          stateManager.putProblemState(id, VehicleRoute.class, route);
        }
      }
    }

    @Override public void finish() {

    }

  }

  private static final Logger LOG =
      LoggerFactory.getLogger(SameVehicleConstraint.class.getName());

  Map<String, Collection<Job>> _tagMap = new HashMap<String, Collection<Job>>();
  String[] _tagArray;
  StateManager stateManager;

  public SameVehicleConstraint(VehicleRoutingProblem problem, StateManager stateManager) {
    parseParams(problem);
    stateManager.addStateUpdater(new VehicleTagInRouteMemorizer(stateManager, _tagArray));
    this.stateManager = stateManager;
  }

  /**
   * A tagged job may only go into the route that already serves its tag, if any.
   */
  @Override public boolean fulfilled(JobInsertionContext iFacts) {
    // Example: jobs J1 and J2 are tagged "A" and J1 is already on route R1. Inserting J2 into R1
    // passes and inserting it into R2 fails. Untagged jobs, and tags with no recorded route, pass.
    boolean isFulfilled = false;
    Job j = iFacts.getJob();
    String tag = _tagArray[j.getIndex()];
    VehicleRoute currentRoute = iFacts.getRoute();

    if (tag != null) {
      VehicleRoute servedRoute = stateManager
          .getProblemState(stateManager.createStateId(tag), VehicleRoute.class);
      if (servedRoute == null) {
        isFulfilled = true;
      } else {
        // Reference comparison: the recorded route must be the very route instance that is the
        // insertion target.
        isFulfilled = servedRoute == currentRoute;
      }
    } else {
      isFulfilled = true;
    }

    // For debug
    VehicleRoute oddR = stateManager.getProblemState(stateManager.createStateId("Odd"), VehicleRoute.class);
    VehicleRoute evenR = stateManager.getProblemState(stateManager.createStateId("Even"), VehicleRoute.class);

    LOG.trace("Odd:" + VRPMisc.getJobOrderIdsOnRoute(oddR));
    LOG.trace("Even:" + VRPMisc.getJobOrderIdsOnRoute(evenR));
    LOG.trace("Job:" + j.getId() + (isFulfilled ? " CAN" : " CANNOT") + " be inserted into " + VRPMisc.getJobOrderIdsOnRoute(currentRoute));

    return isFulfilled;
  }

  private void parseParams(VehicleRoutingProblem problem) {
    // The array size adds the two job counts plus one, so indexes up to that sum fit. Jobs that
    // are not AbstractJob, or carry no tag, keep a null entry, which means untagged.
    int nJobs = problem.getJobsInclusiveInitialJobsInRoutes().size() + problem.getJobs().size();

    _tagArray = new String[nJobs + 1];

    for (Job job : problem.getJobs().values()) {
      if (job instanceof AbstractJob) {
        String tag = getSameVehicleTagFromUserData(job) ;
        _tagArray[job.getIndex()] = tag;
      }
    }

    if (LOG.isDebugEnabled()) {
      String[] sHeaders = { "Same Vehicle Tag", "Jobs                       ", "Job Index" };
      // Allocates a row for every array slot but fills rows only for tagged jobs, in the job map's
      // iteration order.
      String[][] sContents = new String[_tagArray.length][];

      int lineNo = 0;
      for (Job job : problem.getJobs().values()) {
        if (job instanceof AbstractJob) {
          String tag = _tagArray[job.getIndex()];
          if (tag != null) {
            sContents[lineNo] = new String[] { tag, job.getId(), "" + job.getIndex() };
            lineNo++;
          }
        }
      }
      LOG.debug("Same Vehicle Restriction\n" + PrintUtils.tableToString(sContents, sHeaders));
    }

  }

  /**
   * Returns null when the job has no user data or no same_vehicle_tag field, and otherwise the
   * field's text, so a numeric 7 becomes "7". User data that is not a JsonNode makes the cast
   * throw ClassCastException.
   */
  private String getSameVehicleTagFromUserData(Job job) {
    String tag = null;
    if (((AbstractJob) job).getUserData() != null) {
      JsonNode jobNode = (JsonNode) ((AbstractJob) job).getUserData();
      if (!jobNode.isMissingNode()) {
        JsonNode sameVehicleTag = jobNode.path("same_vehicle_tag");
        if (!sameVehicleTag.isMissingNode()) {
          tag = sameVehicleTag.asText();
        }
      }
    }
    return tag;
  }

}
