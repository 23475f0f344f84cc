/*
 * Pushes back each vehicle's departure so it does not wait at its first stop, once the algorithm
 * has ended. For every non-empty route of the best solution, the departure becomes the first
 * activity's earliest start minus the travel time to it, but never earlier than the route's
 * planned departure. Arrival and end times along the route are then recomputed forward from that
 * new departure. printActivities dumps the start, each activity and the end, with their times and
 * windows.
 */
package ralbenex.vrp.chinhsolver.util;

import com.graphhopper.jsprit.core.algorithm.listener.AlgorithmEndsListener;
import com.graphhopper.jsprit.core.algorithm.state.UpdateActivityTimes;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.RouteActivityVisitor;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.core.util.Solutions;

import java.util.Collection;

public class DepartureTimeReScheduler implements AlgorithmEndsListener {

    /**
     * Departure time for a vehicle is the latest time such that
     * vehicle stay no longer at its location. If next act within a route is a service, then ETA is >= service's earliest operation time
     */
    @Override
    public void informAlgorithmEnds(VehicleRoutingProblem problem, Collection<VehicleRoutingProblemSolution> solutions) {
        // Only the best solution is changed; the other solutions in the collection keep their
        // times.
        VehicleRoutingProblemSolution solution = Solutions.bestOf(solutions);
        for (VehicleRoute route : solution.getRoutes()) {
            // Empty routes are skipped because they have no first activity to index.
            if (!route.isEmpty()) {
                double earliestDepartureTime = route.getDepartureTime();
                TourActivity firstActivity = route.getActivities().get(0);
                double tpTime_startToFirst = problem.getTransportCosts().getTransportTime(route.getStart().getLocation(), firstActivity.getLocation(), earliestDepartureTime, null, route.getVehicle());
                // Example: planned departure 0, earliest start 100, travel 30 gives 70; with
                // travel 120, 100 - 120 = -20, so max keeps 0.
                double newDepartureTime = Math.max(earliestDepartureTime, firstActivity.getTheoreticalEarliestOperationStartTime() - tpTime_startToFirst);
                // The start activity's end time is the departure, and it must be set before the
                // times are recomputed, since the recomputation starts from it.
                route.getStart().setEndTime(newDepartureTime);
                updateActivityTimes(route, problem);
            }
        }
    }

    public void updateActivityTimes(VehicleRoute route, VehicleRoutingProblem problem) {
        // The visitor walks the route's activities in order, so each activity's arrival follows
        // from the end time of the one before it.
        RouteActivityVisitor routeVisitor = new RouteActivityVisitor();
        routeVisitor.addActivityVisitor(new UpdateActivityTimes(problem.getTransportCosts(), problem.getActivityCosts()));
        routeVisitor.visit(route);
    }

    public static void printActivities(VehicleRoute route){
        TourActivity act = route.getStart();
        String jobId;
        System.out.println(act.getName() + " - " + Math.round(act.getArrTime()) + " - " + Math.round(act.getEndTime()) + " ++ " + act.getTheoreticalEarliestOperationStartTime() + " - " + act.getTheoreticalLatestOperationStartTime() );
        System.out.println(act.getLocation());
        for (TourActivity activity : route.getActivities()){
            if (activity instanceof TourActivity.JobActivity){
                jobId =  ((TourActivity.JobActivity) activity).getJob().getId();
            }
            else{
                jobId = "-";
            }
            System.out.println(activity.getName() + " - " + Math.round(activity.getArrTime()) + " - " + Math.round(activity.getEndTime()) + " ++ " + activity.getTheoreticalEarliestOperationStartTime() + " - " + activity.getTheoreticalLatestOperationStartTime() );
            System.out.println(activity.getLocation());
        }
        act = route.getEnd();
        System.out.println(act.getName() + " - " + Math.round(act.getArrTime()) + " - " + Math.round(act.getEndTime()) + " ++ " + act.getTheoreticalEarliestOperationStartTime() + " - " + act.getTheoreticalLatestOperationStartTime() );
        System.out.println(act.getLocation());
    }
}
