/*
 * Recomputes a solution's figures for output, one pass per route, walking from the start activity
 * through each activity to the end and accumulating legs, costs, times and loads. refreshStates
 * first runs the state manager's updaters and then fills two identity maps, one keyed by route and
 * one by activity, which every getter reads. A getter called before refreshStates, or given a
 * route from elsewhere, throws. Solution totals add up the per-route figures. Per-activity figures
 * hold both the last leg and the running sums up to that activity, and calling refreshStates again
 * recomputes them from the activities' current times.
 */
package ralbenex.vrp.chinhsolver.util;

import com.graphhopper.jsprit.core.algorithm.state.StateManager;
import com.graphhopper.jsprit.core.problem.Capacity;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.cost.TransportDistance;
import com.graphhopper.jsprit.core.problem.solution.SolutionCostCalculator;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.DeliverService;
import com.graphhopper.jsprit.core.problem.solution.route.activity.DeliveryActivity;
import com.graphhopper.jsprit.core.problem.solution.route.activity.PickupActivity;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Figures of a solution for its output: costs, distances, times, counts and loads, per solution,
 * per route and per activity (the route's end activity included). The names mean what they mean
 * in jsprit's SolutionAnalyser. Arrival and end times are read as they stand on the activities,
 * so times set after the search (DepartureTimeReScheduler, ShanghaiRoutePlanner) are kept.
 * Nothing is computed before refreshStates is called, which lets a subclass register its own
 * state updaters on stateManager first.
 */
public class VrpSolutionAnalyser {

    /**
     * Per-route totals; maxLoad starts as the load on board when the vehicle leaves its start.
     */
    private static class RouteFigures {
        double fixedCosts, variableCosts, distance, transportTime, waitingTime, serviceTime;
        int nPickups, nDeliveries;
        Capacity maxLoad;
    }

    /**
     * distance and transportTime are running sums from the route start up to and including the leg
     * into this activity, while the last fields hold that leg alone.
     */
    private static class ActivityFigures {
        double distance, lastDistance, transportTime, lastTransportTime;
        Capacity loadBefore, loadAfter, capacityViolation;
    }

    /**
     * The analyser's own state manager. Its updaters run over the solution in refreshStates.
     */
    protected StateManager stateManager;

    /**
     * Set by subclasses that cost a solution in their own way.
     */
    protected SolutionCostCalculator solutionCostCalculator;

    private final VehicleRoutingProblem vrp;
    private final VehicleRoutingProblemSolution solution;
    private final TransportDistance distanceCalculator;

    /**
     * Identity maps, so each route and activity object gets its own entry whatever its equals
     * method says.
     */
    private final Map<VehicleRoute, RouteFigures> routeFigures = new IdentityHashMap<>();
    private final Map<TourActivity, ActivityFigures> activityFigures = new IdentityHashMap<>();

    public VrpSolutionAnalyser(VehicleRoutingProblem vrp, VehicleRoutingProblemSolution solution, TransportDistance distanceCalculator) {
        this.vrp = vrp;
        this.solution = solution;
        this.distanceCalculator = distanceCalculator;
        this.stateManager = new StateManager(vrp);
    }

    /**
     * Runs the updaters of stateManager over the solution's routes, then works out the figures.
     */
    public void refreshStates() {
        stateManager.informInsertionStarts(solution.getRoutes(), solution.getUnassignedJobs());
        // Both maps are cleared so that a repeated call keeps no figures for routes that have left
        // the solution.
        routeFigures.clear();
        activityFigures.clear();
        for (VehicleRoute route : solution.getRoutes()) {
            routeFigures.put(route, analyseRoute(route));
        }
    }

    private RouteFigures analyseRoute(VehicleRoute route) {
        RouteFigures rf = new RouteFigures();
        // An empty route carries no fixed cost, though its leg from start to end is still measured
        // below.
        if (!route.isEmpty()) {
            rf.fixedCosts = route.getVehicle().getType().getVehicleCostParams().fix;
        }
        // Loads have the vehicle's dimensions at least. Deliveries of services are on board from
        // the start.
        Capacity capacity = route.getVehicle().getType().getCapacityDimensions();
        // Subtracting the capacity from itself gives a zero load with the vehicle's number of
        // dimensions.
        Capacity load = Capacity.subtract(capacity, capacity);
        for (TourActivity act : route.getActivities()) {
            // The start load is the negated sum of the delivery services' sizes. Each service's
            // own size is added when it is served, so those amounts net to zero after the last of
            // them.
            if (act instanceof DeliverService) load = Capacity.addup(load, Capacity.invert(act.getSize()));
        }
        rf.maxLoad = load;

        List<TourActivity> acts = new ArrayList<>(route.getActivities());
        acts.add(route.getEnd());
        TourActivity prevAct = route.getStart();
        for (TourActivity act : acts) {
            ActivityFigures af = new ActivityFigures();
            // Each leg runs from the previous activity's location, leaving at its end time. Its
            // distance comes from the analyser's own distance calculator, while its time and cost
            // come from the problem's transport costs.
            af.lastDistance = distanceCalculator.getDistance(prevAct.getLocation(), act.getLocation(), prevAct.getEndTime(), route.getVehicle());
            af.lastTransportTime = vrp.getTransportCosts().getTransportTime(prevAct.getLocation(), act.getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());
            rf.distance += af.lastDistance;
            rf.transportTime += af.lastTransportTime;
            af.distance = rf.distance;
            af.transportTime = rf.transportTime;
            rf.variableCosts += vrp.getTransportCosts().getTransportCost(prevAct.getLocation(), act.getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());

            af.loadBefore = load;
            // The end activity adds only its leg: no activity cost, waiting, service time, count
            // or load change.
            if (act != route.getEnd()) {
                rf.variableCosts += vrp.getActivityCosts().getActivityCost(act, act.getArrTime(), route.getDriver(), route.getVehicle());
                // Waiting is the gap between arrival and earliest start, never negative: arriving
                // at 80 for an earliest start of 100 adds 20, and arriving at 120 adds 0.
                rf.waitingTime += Math.max(act.getTheoreticalEarliestOperationStartTime() - act.getArrTime(), 0.0);
                rf.serviceTime += act.getOperationTime();
                if (act instanceof PickupActivity) rf.nPickups++;
                else if (act instanceof DeliveryActivity) rf.nDeliveries++;
                load = Capacity.addup(load, act.getSize());
            }
            af.loadAfter = load;
            // Taken per dimension, so the maximum may combine dimensions that peak at different
            // activities.
            rf.maxLoad = Capacity.max(rf.maxLoad, load);

            Capacity.Builder violation = Capacity.Builder.newInstance();
            for (int i = 0; i < load.getNuOfDimensions(); i++) {
                // Only the excess over capacity counts: a load of 5 on a capacity of 3 gives 2,
                // and a load of 2 gives 0.
                violation.addDimension(i, Math.max(0, load.get(i) - capacity.get(i)));
            }
            af.capacityViolation = violation.build();

            activityFigures.put(act, af);
            prevAct = act;
        }
        return rf;
    }

    private RouteFigures figures(VehicleRoute route) {
        if (route == null) throw new IllegalArgumentException("route is missing.");
        RouteFigures rf = routeFigures.get(route);
        // An unknown route fails the same way whether refreshStates has not run yet or the route
        // belongs to another solution.
        if (rf == null) throw new IllegalStateException("route is not in the analysed solution; call refreshStates first");
        return rf;
    }

    private ActivityFigures figures(TourActivity act, VehicleRoute route) {
        // The route is checked first, so an unknown route fails with its own message. The route's
        // start activity has no entry and is rejected.
        figures(route);
        ActivityFigures af = activityFigures.get(act);
        if (af == null) throw new IllegalArgumentException("activity is not on the route");
        return af;
    }

    // Totals, summed through the per-route figures

    private double sum(ToDoubleFunction<VehicleRoute> routeFigure) {
        double total = 0;
        for (VehicleRoute route : solution.getRoutes()) total += routeFigure.applyAsDouble(route);
        // With no routes every total is 0.
        return total;
    }

    public Double getFixedCosts() {
        return sum(this::getFixedCosts);
    }

    public Double getVariableTransportCosts() {
        return sum(this::getVariableTransportCosts);
    }

    public Double getDistance() {
        return sum(this::getDistance);
    }

    public Double getTransportTime() {
        return sum(this::getTransportTime);
    }

    public Double getWaitingTime() {
        return sum(route -> figures(route).waitingTime);
    }

    public Double getServiceTime() {
        return sum(route -> figures(route).serviceTime);
    }

    public Integer getNumberOfPickups() {
        // The counts are summed as doubles and then cast back to int.
        return (int) sum(route -> figures(route).nPickups);
    }

    public Integer getNumberOfDeliveries() {
        return (int) sum(route -> figures(route).nDeliveries);
    }

    // Per route

    public Double getFixedCosts(VehicleRoute route) {
        return figures(route).fixedCosts;
    }

    public Double getVariableTransportCosts(VehicleRoute route) {
        return figures(route).variableCosts;
    }

    public Double getDistance(VehicleRoute route) {
        return figures(route).distance;
    }

    public Double getTransportTime(VehicleRoute route) {
        return figures(route).transportTime;
    }

    public Capacity getMaxLoad(VehicleRoute route) {
        return figures(route).maxLoad;
    }

    // Per activity

    public Double getDistanceAtActivity(TourActivity act, VehicleRoute route) {
        // Includes the leg into this activity, so for the end activity it is the whole route
        // distance.
        return figures(act, route).distance;
    }

    public Double getLastTransportDistanceAtActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).lastDistance;
    }

    public Double getLastTransportTimeAtActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).lastTransportTime;
    }

    public Double getTransportTimeAtActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).transportTime;
    }

    public Capacity getLoadJustBeforeActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).loadBefore;
    }

    public Capacity getLoadRightAfterActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).loadAfter;
    }

    public Capacity getCapacityViolationAfterActivity(TourActivity act, VehicleRoute route) {
        return figures(act, route).capacityViolation;
    }
}
