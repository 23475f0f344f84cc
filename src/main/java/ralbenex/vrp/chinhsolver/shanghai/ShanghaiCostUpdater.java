/*
 * Computes a per-route cost from tiered distance and drop-count rates, read per vehicle type from
 * the type's JSON user data. As an ActivityVisitor it is driven by the StateManager. begin resets
 * the counters and picks the route's rate set, and visit runs for each tour activity to add up
 * distance and drops. finish adds the leg back to the end location, prices the route and stores
 * the result as a route state under this updater's StateId. Other code reads that state through
 * getStateId to sum solution costs.
 */
package ralbenex.vrp.chinhsolver.shanghai;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.graphhopper.jsprit.core.algorithm.state.StateId;
import com.graphhopper.jsprit.core.algorithm.state.StateManager;
import com.graphhopper.jsprit.core.algorithm.state.StateUpdater;
import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.cost.TransportDistance;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.ActivityVisitor;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShanghaiCostUpdater implements StateUpdater, ActivityVisitor {
    private final static Logger LOG = LoggerFactory.getLogger(ShanghaiCostUpdater.class.getName());

    /**
     * Running totals for the route currently being visited; begin resets them, so they only hold
     * meaningful values between begin and finish.
     */
    Location prevLocation;
    int nDrops;
    double distance, totalCost;
    private final TransportDistance transportDistance;
    private StateManager stateManager;
    private StateId stateId;
    private VehicleRoute route;
    /**
     * Rate set of the current route's vehicle type, looked up in costParamMap by type id in begin.
     */
    private ShanghaiCostParams costParam;
    private Map<String, ShanghaiCostParams> costParamMap;

    /**
     * Rate set bound from a vehicle type's JSON, where field names are the JSON keys; a key absent
     * from the JSON keeps the initializer value shown here.
     */
    static class ShanghaiCostParams{
        public double fixed_costs = 1.0;
        public double distance_dependent_costs = 1.0; //per meter, applies to the first 20 km
        //additional per-km and per-drop costs
        public double perKmFrom20_30=0, perKmFrom30_50=0, perKmFrom50_80=0, perKmAbove_80=0, perDropFrom3_5=0, perDropAbove5=0;

        @Override
        public String toString(){
            return "ShanghaiCostParams{" + "fixed=" + fixed_costs + ", perKmFrom0_20=" + distance_dependent_costs
                +", perKmFrom20_30=" + perKmFrom20_30 + ", perKmFrom30_50=" + perKmFrom30_50 
                + ", perKmFrom50_80=" + perKmFrom50_80 + ", perKmAbove_80=" + perKmAbove_80
                + ", perDropFrom3_5=" + perDropFrom3_5 + ", perDropAbove5=" + perDropAbove5 + '}';

        }
    }

    
	public ShanghaiCostUpdater(StateManager stateManager, VehicleRoutingProblem problem) {
        transportDistance = problem.getTransportCosts();
        this.stateManager = stateManager;
        this.stateId = this.stateManager.createStateId("shanghai_cost_updater");
        parseParams(problem);
	}

    public StateId getStateId(){
        return stateId;
    }

    @Override
	public void begin(VehicleRoute route){
		this.route = route;
        costParam = costParamMap.get(this.route.getVehicle().getType().getTypeId());
        distance = 0.0;
        nDrops = 0;
        totalCost = 0.0;
        // Distance is measured from the vehicle's start location, so the first leg counts toward
        // the route distance.
        prevLocation = route.getVehicle().getStartLocation();
	}

    @Override
	public void visit(TourActivity activity) {
        update(activity.getLocation());
    }

    @Override
    public void finish(){
        Vehicle v = route.getVehicle();
        // The return to the end location adds its distance but is no drop.
        if (v.isReturnToDepot()) distance += transportDistance.getDistance(prevLocation, v.getEndLocation(), 0, v);
        //compute tour-level costs, then save to the context
        totalCost = getTieredCost();
        // The stored value includes the fixed and drop costs as well as distance, so readers of
        // this state get the complete route price.
        stateManager.putRouteState(route, v, stateId, Double.valueOf(totalCost));
    }

    /**
     * the whole distance is charged at the rate of the bracket it falls into
     */
    private double getSingleRateCost(){
        double cost = costParam.fixed_costs;
        if (nDrops >= 3) cost += costParam.perDropFrom3_5 * Math.min(nDrops - 2, 3);
        if (nDrops > 5) cost += costParam.perDropAbove5 * (nDrops - 5);
    
        double d = distance / 1000;
        if (d < 20) cost += costParam.distance_dependent_costs * 1000 * d;
        else if (d < 30) cost += costParam.perKmFrom20_30 * 1000 * d;
        else if (d < 50) cost += costParam.perKmFrom30_50 * 1000 * d;
        else if (d < 80) cost += costParam.perKmFrom50_80 * 1000 * d;
        else cost += costParam.perKmAbove_80 * 1000 * d;
    
        return cost;
    }
    
    /**
     * each part of the distance is charged at the rate of its own bracket
     */
    private double getTieredCost(){
        double cost = costParam.fixed_costs;
    
        // Drops 3 to 5 each add perDropFrom3_5, and every drop past 5 adds perDropAbove5. With 7
        // drops that is 3 × perDropFrom3_5 plus 2 × perDropAbove5; with 2 drops nothing is added.
        if (nDrops >= 3) cost += costParam.perDropFrom3_5 * Math.min(nDrops - 2, 3);
        if (nDrops > 5) cost += costParam.perDropAbove5 * (nDrops - 5);
    
        // distance is treated as meters and d as kilometers; the rates are per meter, hence the ×
        // 1000 on each bracket.
        double d = distance / 1000;
    
        // Each bracket charges only the kilometers inside it. For 35 km the cost adds 20 km at
        // distance_dependent_costs, 10 km at perKmFrom20_30 and 5 km at perKmFrom30_50, each
        // converted back to meters.
        cost += costParam.distance_dependent_costs * 1000 * Math.min(d, 20);
        if (d>=20) cost += costParam.perKmFrom20_30 * 1000 * Math.min(d - 20, 10);
        if (d>=30) cost += costParam.perKmFrom30_50 * 1000 * Math.min(d - 30, 20);
        if (d>=50) cost += costParam.perKmFrom50_80 * 1000 * Math.min(d - 50, 30);
        if (d>=80) cost += costParam.perKmAbove_80 * 1000 * (d - 80);
    
        return cost;
    }
    
    private void update(Location newLocation){
        // Locations are compared by reference, so consecutive activities sharing one Location
        // object count as a single drop and add no distance. The nDrops == 0 test makes the first
        // activity always count, even when it sits at the start location object.
        if (newLocation != prevLocation || nDrops == 0){
            double d = transportDistance.getDistance(prevLocation, newLocation, 0, route.getVehicle());
            distance += d;
            nDrops++;
            prevLocation = newLocation;
        }
    }

    private void parseParams(VehicleRoutingProblem problem) {
        costParamMap = new HashMap<String, ShanghaiCostParams>();
        //read the cost params attached to each vehicle type
        ObjectMapper mapper = new ObjectMapper();
        // Unknown keys in a type's JSON are ignored rather than failing, so the user data can
        // carry other fields too.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonNode jsonNode;
        ShanghaiCostParams p;
        for (VehicleType vType : problem.getTypes()){
            if(vType.getUserData() != null) {
                jsonNode = (JsonNode) vType.getUserData();
                // convertValue copies the matching JSON keys onto the public fields of a new
                // ShanghaiCostParams.
                p = mapper.convertValue(jsonNode, ShanghaiCostParams.class);
                LOG.trace(vType.getTypeId() + ": " + p);
                costParamMap.put(vType.getTypeId(), p);
            } else {
                // Types without user data get the initializer defaults: fixed 1.0, 1.0 per meter,
                // and no tier or drop surcharges.
                LOG.warn(vType.getTypeId() + " has no cost params attached, use default value instead ");
                costParamMap.put(vType.getTypeId(), new ShanghaiCostParams());
            }
        }
   }

}
