/*
 * Reprices a solution with the Shanghai route cost for reporting. It registers its own
 * ShanghaiCostUpdater on the inherited state manager and replaces the cost calculator with a plain
 * sum of the stored route costs. It reports a route's variable transport cost as that stored cost
 * minus the vehicle type's jsprit fix cost.
 */
package ralbenex.vrp.chinhsolver.shanghai;

import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.cost.TransportDistance;
import com.graphhopper.jsprit.core.problem.solution.SolutionCostCalculator;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;

import ralbenex.vrp.chinhsolver.util.VrpSolutionAnalyser;

public class ShanghaiSolutionAnalyser extends VrpSolutionAnalyser {
    ShanghaiCostUpdater updater;

	public ShanghaiSolutionAnalyser(VehicleRoutingProblem vrp, VehicleRoutingProblemSolution solution, TransportDistance distanceCalculator) {
		super(vrp, solution, distanceCalculator);

        updater = new ShanghaiCostUpdater(stateManager, vrp);
        stateManager.addStateUpdater(updater);
        solutionCostCalculator = (new SolutionCostCalculator(){
            @Override
            public double getCosts(final VehicleRoutingProblemSolution solution){
			    double c = 0;
                for (VehicleRoute r :solution.getRoutes()){
                    // Each route's value is the one the updater stored in finish; no penalty for
                    // unassigned jobs is added here.
                    c += stateManager.getRouteState(r, r.getVehicle(), updater.getStateId(), Double.class);
                }
                return c;
            }
		});
	}	
	
	@Override
	public Double getVariableTransportCosts(VehicleRoute route) {
		// A null route is rejected up front instead of failing inside the state lookup.
		if(route == null) throw new IllegalArgumentException("route is missing.");
        //cost include extra criteria
		return stateManager.getRouteState(route, route.getVehicle(), updater.getStateId(), Double.class) 
            - route.getVehicle().getType().getVehicleCostParams().fix; //exclude fix cost
	}	
}
