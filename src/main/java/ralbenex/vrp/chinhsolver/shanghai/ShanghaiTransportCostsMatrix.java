/*
 * Wraps another transport-cost matrix, passing distance and cost through unchanged and lengthening
 * travel time by the waiting and loading durations stored on the departure location.
 */
package ralbenex.vrp.chinhsolver.shanghai;

import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.cost.AbstractForwardVehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.problem.cost.VehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.problem.driver.Driver;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;

public class ShanghaiTransportCostsMatrix extends AbstractForwardVehicleRoutingTransportCosts {

    private final VehicleRoutingTransportCosts cost;

    public ShanghaiTransportCostsMatrix(VehicleRoutingTransportCosts cost) {
        this.cost = cost;	
    }

    @Override
    public double getDistance(Location from, Location to, double departureTime, Vehicle vehicle) {
        return cost.getDistance(from, to, departureTime, vehicle);
    }
    /**
     * additional waiting & loading time should be added when a vehicle depart from the location 
     */
    @Override
    public double getTransportTime(Location from, Location to, double departureTime, Driver driver, Vehicle vehicle) {
        double travelTime = cost.getTransportTime(from, to, departureTime, driver, vehicle);
        // Time is added only when a vehicle is given and the trip leaves for a different location.
        // For example, 600 s of travel from a location with 120 s waiting and 300 s loading gives
        // 1020 s, while a lookup where from equals to keeps the wrapped value.
        if (vehicle != null && !from.equals(to)){
            travelTime += ShanghaiUtil.getLoadingTime(from);
            travelTime += ShanghaiUtil.getWaitingTime(from);
        }
        return travelTime;
    }

    @Override
    public double getTransportCost(Location from, Location to, double departureTime, Driver driver, Vehicle vehicle) {
        return cost.getTransportCost(from, to, departureTime, driver, vehicle);
    }
}
