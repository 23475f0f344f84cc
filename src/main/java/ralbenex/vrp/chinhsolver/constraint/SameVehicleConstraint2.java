/*
 * Same-vehicle rule that tracks routes per job instead of per tag. parseParams reads each job's
 * same_vehicle_tag into an index-based array and groups tagged jobs into a tag-to-jobs map. The
 * registered state updater stores, under each tagged job's id, the route that job is on. fulfilled
 * looks up the other jobs sharing the inserted job's tag and requires the target route to match
 * the route of the first one already placed.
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
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.util.PrintUtils;

public class SameVehicleConstraint2 implements HardRouteConstraint {

  /**
   * Each tagged job gets its own state, named by its id, so the routes of several jobs with one
   * tag are kept side by side rather than overwritten.
   */
  static class VehicleTagInRouteMemorizer implements StateUpdater, ActivityVisitor {
    private StateManager stateManager;
    private VehicleRoute route;
    private String[] tagArray;

    public VehicleTagInRouteMemorizer(StateManager stateManager, String[] tagArray) {
      this.stateManager = stateManager;
      this.tagArray = tagArray;
    }

    @Override public void begin(VehicleRoute route) {
      this.route = route;
    }

    @Override public void visit(TourActivity activity) {
      if (activity instanceof TourActivity.JobActivity) {
        Job job = ((TourActivity.JobActivity) activity).getJob();
        String tag = tagArray[job.getIndex()];

        if (tag != null) {
          StateId id = stateManager.createStateId(job.getId());
          stateManager.putProblemState(id, VehicleRoute.class, route);
        }
      }
    }

    @Override public void finish() {

    }

  }

  private static final Logger LOG =
      LoggerFactory.getLogger(SameVehicleConstraint2.class.getName());

  Map<String, Collection<Job>> _tagMap = new HashMap<String, Collection<Job>>();
  String[] _tagArray;
  StateManager stateManager;

  public SameVehicleConstraint2(VehicleRoutingProblem problem, StateManager stateManager) {
    parseParams(problem);
    stateManager.addStateUpdater(new VehicleTagInRouteMemorizer(stateManager, _tagArray));
    this.stateManager = stateManager;
  }

  @Override public boolean fulfilled(JobInsertionContext iFacts) {

    Job insertedJob = iFacts.getJob();
    String jobTag = _tagArray[insertedJob.getIndex()];
    if (jobTag != null) {
      VehicleRoute currentRoute = iFacts.getRoute();
      // the first other job with the same tag that is already on a route decides
      for (Job t : _tagMap.get(jobTag)) {
        // Skips the inserted job, so only its tag partners decide.
        if (t != insertedJob) {
          VehicleRoute r = getRoute(t);
          if (r != null) {
            // Compares routes by reference.
            return r == currentRoute;
          }
        }
      }
    }

    return true;
  }

  private void parseParams(VehicleRoutingProblem problem) {
    int nJobs = problem.getJobsInclusiveInitialJobsInRoutes().size() + problem.getJobs().size();
    _tagArray = new String[nJobs + 1];

    for (Job job : problem.getJobs().values()) {
      if (job instanceof AbstractJob) {
        String tag = getSameVehicleTagFromUserData(job) ;
        _tagArray[job.getIndex()] = tag;
        if (tag != null) {
          // Collects jobs per tag in a HashSet, creating the set on the first job of each tag.
          // fulfilled relies on each tagged job's tag having an entry here.
          if (_tagMap.containsKey(tag)) {
            _tagMap.get(tag).add(job);
          } else {
            Collection<Job> jobSet = new HashSet<Job>();
            jobSet.add(job);
            _tagMap.put(tag, jobSet);
          }
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      String[] sHeaders = { "Same Vehicle Tag", "Jobs                       " };
      // Makes one row per tag, listing its job ids, each followed by ", ".
      String[][] sContens = new String[_tagMap.size()][];
      int lineNo = 0;
      for (String tag : _tagMap.keySet()) {
        String s="";
        for (Job job : _tagMap.get(tag)) {
          s = s + job.getId() + ", ";
        }
        sContens[lineNo] = new String[] { tag, s };
        lineNo++;
      }
      LOG.debug("Job restriction\n" + PrintUtils.tableToString(sContens, sHeaders));
    }

  }

  private VehicleRoute getRoute(Job job) {
    // Returns null when no route has been stored under this job's id.
    return stateManager.getProblemState(stateManager.createStateId(job.getId()), VehicleRoute.class);
  }


  /**
   * Returns null without user data or without a same_vehicle_tag field, and otherwise the field's
   * text; callers pass only AbstractJob instances, as the casts need.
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
