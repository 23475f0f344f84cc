package ralbenex.vrp.chinhsolver.shanghai;

import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.job.Service;
import com.graphhopper.jsprit.core.problem.job.Shipment;
import com.graphhopper.jsprit.core.problem.solution.SolutionCostCalculator;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TimeWindow;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.RoutePlanner;
import ralbenex.vrp.chinhsolver.io.VrpJsonWriter;

/**
 * Adds per-location waiting and loading durations to timing, and a bracket-based route cost to the
 * objective.
 */
public class ShanghaiRoutePlanner extends RoutePlanner {
    private final static Logger LOG = LoggerFactory.getLogger(ShanghaiRoutePlanner.class.getName());

    ShanghaiTransportCostsMatrix shangHaiCostMatrix;
    SolutionCostCalculator shangHaiCostCalculator;
    protected VehicleRoutingProblem.Builder newProblemBuilder;

    @Override
    public RoutePlanner buildModel() {
        //*** update time windows of jobs/shipments, substract waiting duration from their timewindows ****
        newProblemBuilder = VehicleRoutingProblem.Builder.newInstance();
        newProblemBuilder.addAllVehicles(vrpProblemBuilder.getAddedVehicles());

        // Time windows and location user data are changed in place on the jobs already added.
        // buildModel must therefore run once per problem, or the windows shift again.
        Collection<Job> allJobs = vrpProblemBuilder.getAddedJobs();
        //setup waiting/loading duration
        for (Job job : allJobs) {
            if (job instanceof Shipment){
                Shipment s = (Shipment) job;
                // This must run before updateTimeWindow, which reads the waiting duration from the
                // location user data set here.
                parseShipmentUserData(s);
                //update time windows
                updateTimeWindow(s.getPickupTimeWindow(), s.getPickupLocation());
                updateTimeWindow(s.getDeliveryTimeWindow(), s.getDeliveryLocation());
            } if (job instanceof Service){
                Service s = (Service) job;
                parseServiceUserData(s);
                //update time windows
                updateTimeWindow(s.getTimeWindow(), s.getLocation());
            }
        }
        return super.buildModel();
    }

    @Override
	public RoutePlanner setTransportCostMatrix(String sCostMatrix) {
		super.setTransportCostMatrix(sCostMatrix);
        //overide transport costs matrix, add shanghai-specific waiting/loading time
        shangHaiCostMatrix = new ShanghaiTransportCostsMatrix(vrpRoutingCosts);
        vrpProblemBuilder.setRoutingCost(shangHaiCostMatrix);
		return this;
	}

    @Override
    public void _addConstraints(){
        super._addConstraints();

        //add shanghai-specific cost criteria
        ShanghaiCostUpdater shangHaiCostUpdater = new ShanghaiCostUpdater(stateManager, vrpProblem);
        // The updater must be registered so that every route has the state read by the calculator
        // below.
        stateManager.addStateUpdater(shangHaiCostUpdater);

        //set up shanghai-specific cost calculator
        vrpSolutionCostCalculator = new SolutionCostCalculator(){
            @Override
            public double getCosts(final VehicleRoutingProblemSolution solution){
			    double c = 0;
                for (VehicleRoute r :solution.getRoutes()){
                    c += stateManager.getRouteState(r, r.getVehicle(), shangHaiCostUpdater.getStateId(), Double.class);
                }
                // The penalty scales with total route cost. E.g. routes costing 1000 with 3
                // unassigned jobs give 1000 + 600. With no routes, c is 0 and unassigned jobs add
                // nothing.
                c += solution.getUnassignedJobs().size() * c * 0.2 ; //each unassigned job adds 20% of the route costs
                return c;
            }
		};
    }

	@Override
	protected void _beforeOutputSolution() {
        ShanghaiSolutionAnalyser analyser = new ShanghaiSolutionAnalyser(vrpProblem, vrpBestSolution, vrpProblem.getTransportCosts());
		//output the solution
		vrpJsonWriter = new VrpJsonWriter(vrpProblem, vrpBestSolution, 
            vrpReasonTracker, analyser);

        //interate over all activity of the tours
        vrpBestSolution.getRoutes().forEach(r -> {
            double lastEndTime = 0;
            for (TourActivity a : r.getActivities()) {
                double waitingTime = ShanghaiUtil.getWaitingTime(a.getLocation());
                double loadingTime = ShanghaiUtil.getLoadingTime(a.getLocation());
                
                //add waiting and loading time to the activity end time
                a.setEndTime(a.getEndTime() + waitingTime + loadingTime);

                lastEndTime = a.getEndTime();
            } 
            //the route end time must not be earlier than the last activity end time
            double endTime = r.getEnd().getArrTime();
            // The route end arrival is never set earlier than the last shifted activity end.
            r.getEnd().setArrTime(Math.max(lastEndTime, endTime));
        });
    }


    /**
     * shanghai has 2 extra params for each shipment, i.e waitingDuration and loadingDuration
     * they are stored in the user data of the pickup/delivery locations
     */
    private void parseShipmentUserData(Shipment s){
        if (s.getUserData() != null) {
            JsonNode jsonNode = (JsonNode)s.getUserData();
            // Missing fields default to 0 seconds.
            double pickupWaitingTime = jsonNode.path("pickup_waiting_duration").asDouble(0.0); //sec.
            double pickupLoadingTime = jsonNode.path("pickup_loading_duration").asDouble(0.0);
            // The order is [waiting, loading], matching indices 0 and 1 read by ShanghaiUtil.
            s.getPickupLocation().setUserData(new double[]{pickupWaitingTime, pickupLoadingTime});

            double deliveryWaitingTime = jsonNode.path("delivery_waiting_duration").asDouble(0.0); //sec.
            double deliveryLoadingTime = jsonNode.path("delivery_loading_duration").asDouble(0.0);
            s.getDeliveryLocation().setUserData(new double[]{deliveryWaitingTime, deliveryLoadingTime});
        }
    }

    private void parseServiceUserData(Service s){
        if (s.getUserData() != null) {
            JsonNode jsonNode = (JsonNode)s.getUserData();
            double waitingTime = jsonNode.path("waiting_duration").asDouble(0.0); //sec.
            double loadingTime = jsonNode.path("loading_duration").asDouble(0.0);
            s.getLocation().setUserData(new double[]{waitingTime, loadingTime});
        }
   }

    /**
     * waiting time should also count in the job's timewindow.
     * substract it from the time window to construct the VRP model.
     */
    private void updateTimeWindow(TimeWindow tw, Location loc){
        double oldStart = tw.getStart();
        double oldEnd = tw.getEnd();
 
        double waitingTime = ShanghaiUtil.getWaitingTime(loc);
        //substract it from the time window
        tw.setTimeWindow(oldStart - waitingTime, oldEnd - waitingTime);
    }

}
