/*
 * Serialises a jsprit VehicleRoutingProblem, or a solution to it, as pretty-printed JSON through
 * Jackson's streaming JsonGenerator. Whether a solution was passed to the constructor picks the
 * mode: without one, the problem is written (fleet size, vehicles, vehicle types, services); with
 * one, solution totals, unassigned jobs and one object per route with per-activity times,
 * distances and loads from a VrpSolutionAnalyser. The five-argument write stores option flags in
 * fields before writing, so they also apply to every later call on the same instance. With the
 * lowest-index option, each route's reported vehicle id may be replaced by an earlier-listed
 * unused vehicle of the same type that matches its shift and the active constraints.
 */
package ralbenex.vrp.chinhsolver.io;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.graphhopper.jsprit.core.problem.Capacity;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.job.Service;
import com.graphhopper.jsprit.core.problem.job.Shipment;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleType;
import com.graphhopper.jsprit.core.util.UnassignedJobReasonTracker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ralbenex.vrp.chinhsolver.constraint.VehicleRestrictionConstraint;
import ralbenex.vrp.chinhsolver.util.VRPMisc;
import ralbenex.vrp.chinhsolver.util.VrpSolutionAnalyser;

/**
 * One instance writes one fixed problem or solution; only the option flags can change between
 * calls.
 */
public class VrpJsonWriter {

	/**
	 * Read in both modes; in solution mode the constructor also needs it for its transport costs.
	 */
	private final VehicleRoutingProblem vrp;
	/**
	 * Null selects problem mode in toString and write.
	 */
	private final VehicleRoutingProblemSolution solution;
	/**
	 * Stays null in problem mode, which writeProblem never reads.
	 */
	private VrpSolutionAnalyser analyser;
	/**
	 * May be null, in which case the unassigned_reasons array is left out.
	 */
	private UnassignedJobReasonTracker reasonTracker;
	
	/**
	 * Read only on the lowest-index path, where it adds the max_num_job comparison to the vehicle
	 * substitution.
	 */
	private boolean maxNumJobConstraint = false;	
	/**
	 * Read only on the lowest-index path; when true, vehicleRestrictionConstraintObj must be
	 * non-null because its matrix is read.
	 */
	private boolean vehicleRestrictionConstraint = false;	
	
	/**
	 * Supplies the job-by-vehicle isAllowed matrix used by isVehicleCompatibleWithJob.
	 */
	private VehicleRestrictionConstraint vehicleRestrictionConstraintObj;

	/**
	 * Chooses between writeSolution_ and writeSolutionWithModificationToVehicleId_; set only by
	 * the five-argument write.
	 */
	private boolean assignLowestIndexVehiclesFirst = false;
	
	/**
	 * When solution is non-null, vrp must be non-null too, because a missing analyser is built
	 * from vrp.getTransportCosts().
	 */
	public VrpJsonWriter(VehicleRoutingProblem vrp,
			VehicleRoutingProblemSolution solution,
			UnassignedJobReasonTracker reasonTracker, VrpSolutionAnalyser analyser) {
		super();
		this.vrp = vrp;
		this.solution = solution;
		this.reasonTracker = reasonTracker;
		// The analyser is created only for a solution; problem output needs none.
		if(solution != null){
			if(analyser != null){
				this.analyser = analyser;
			}
			else {
				this.analyser = new VrpSolutionAnalyser(vrp, solution, vrp.getTransportCosts());
			}
		}
	}
	
	@Override
	public String toString() {
		// The JSON is collected in memory and returned as one string.
		StringWriter stringWriter = new StringWriter();
		try {
			JsonGenerator jsonGen = new JsonFactory().createGenerator(stringWriter);
			if(solution == null) writeProblem(jsonGen);
			else writeSolution(jsonGen);
		} catch (IOException e) {
			// An IOException ends the whole JVM with status 1 rather than returning partial text.
			e.printStackTrace();
			System.exit(1);
		}
		// With Jackson's default settings, closing the generator also closes this StringWriter,
		// which has no effect on its content.
		return stringWriter.toString();
	}
	
	/**
	 * Writes UTF-8 JSON; with Jackson's default settings, closing the generator also closes out,
	 * so the caller cannot append to it afterwards.
	 */
	public void write(OutputStream out) {
		try {
			JsonGenerator jsonGen = new JsonFactory().createGenerator(out, JsonEncoding.UTF8);
			if(solution == null) writeProblem(jsonGen);
			else writeSolution(jsonGen);
		} catch (IOException e) {
			e.printStackTrace();
			// As in toString, an IOException terminates the JVM with status 1.
			System.exit(1);
		}
	}
	
	/**
	 * The flags are kept in fields, not passed down, so they persist for later write or toString
	 * calls on this instance.
	 */
	public void write(OutputStream jsonOutputStream, boolean assignLowestIndexVehiclesFirst, boolean vehicleRestrictionConstraint, VehicleRestrictionConstraint vehicleRestrictionConstraintObj, boolean maxNumJobConstraint) {
		// store
		this.assignLowestIndexVehiclesFirst = assignLowestIndexVehiclesFirst;
		this.vehicleRestrictionConstraint = vehicleRestrictionConstraint;
		this.vehicleRestrictionConstraintObj = vehicleRestrictionConstraintObj;
		this.maxNumJobConstraint = maxNumJobConstraint;
		
		this.write(jsonOutputStream);
	}
	
	/**
	 * Both solution writers only add fields; this method opens and closes the single enclosing
	 * object and closes the generator.
	 */
	private void writeSolution(JsonGenerator jsonGen) throws IOException{
		jsonGen.setPrettyPrinter(new DefaultPrettyPrinter());
		jsonGen.writeStartObject();
		
		if (this.assignLowestIndexVehiclesFirst){
			writeSolutionWithModificationToVehicleId_(jsonGen); // reports route vehicles under earlier compatible vehicle ids of the same type
		}else{
			writeSolution_(jsonGen); 
		}
		
		jsonGen.writeEndObject();
		jsonGen.flush();
		jsonGen.close();
	}
	
	/**
	 * Writes one number per capacity dimension, e.g. a two-dimensional capacity holding 5 and 0
	 * becomes [5,0].
	 */
	private void writeCapacitySize(JsonGenerator jsonGen, String fieldName, Capacity c) throws IOException{
		jsonGen.writeArrayFieldStart(fieldName);
		for(int i=0;i<c.getNuOfDimensions();i++) {
			jsonGen.writeNumber(c.get(i));
		}
		jsonGen.writeEndArray();
	}
	
	/**
	 * convertEpochToDateStr returns an Object; only a String result is written as text, otherwise
	 * the seconds value is written unchanged as a number.
	 */
	private void writeTime(JsonGenerator jsonGen, String fieldName, double epochTimeInSeconds) throws IOException{
		Object dateStr = VRPMisc.convertEpochToDateStr(epochTimeInSeconds);
		if(dateStr instanceof String) jsonGen.writeStringField(fieldName, (String)dateStr);
		else jsonGen.writeNumberField(fieldName, epochTimeInSeconds);
	}
	
	/**
	 * IOExceptions here are printed and not rethrown, so writeSolution still writes the closing
	 * brace and closes the generator.
	 */
	private void writeSolution_(JsonGenerator jsonGen) {
		try {
			
			// Refreshes the analyser's state before any totals or per-activity values are read, so
			// they match the current solution.
			analyser.refreshStates();
						
			// Total time is the sum of waiting, service and transport time, and costs below is
			// fixed plus variable transport cost.
			final double totalTime = analyser.getWaitingTime() + analyser.getServiceTime() + analyser.getTransportTime();
			
			jsonGen.writeNumberField("costs", analyser.getFixedCosts() + analyser.getVariableTransportCosts());
			jsonGen.writeNumberField("fixed_costs", analyser.getFixedCosts());
			jsonGen.writeNumberField("variable_costs", analyser.getVariableTransportCosts());
			jsonGen.writeNumberField("distance", analyser.getDistance());
			jsonGen.writeNumberField("time", totalTime);
			jsonGen.writeNumberField("waiting_time", analyser.getWaitingTime());
			jsonGen.writeNumberField("service_time", analyser.getServiceTime());
			jsonGen.writeNumberField("transport_time", analyser.getTransportTime());
			jsonGen.writeNumberField("no_deliveries", analyser.getNumberOfDeliveries());
			jsonGen.writeNumberField("no_pickups", analyser.getNumberOfPickups());
						
			// The count is written before the id array so readers get it first;
			// writeUnassignedJobs iterates the same collection.
			jsonGen.writeNumberField("no_unassigned_jobs", solution.getUnassignedJobs().size());
			writeUnassignedJobs(jsonGen);
			
			jsonGen.writeNumberField("no_routes", solution.getRoutes().size());
			
			jsonGen.writeArrayFieldStart("routes");
			for(VehicleRoute route : solution.getRoutes()){
				jsonGen.writeStartObject();
				jsonGen.writeStringField("vehicle_id", route.getVehicle().getId());
				
				jsonGen.writeNumberField("fixed_costs", analyser.getFixedCosts(route));
				jsonGen.writeNumberField("variable_costs", analyser.getVariableTransportCosts(route));
				
				jsonGen.writeNumberField("distance", analyser.getDistance(route));
				jsonGen.writeNumberField("transport_time", analyser.getTransportTime(route));
				
				jsonGen.writeNumberField("no_activities", route.getActivities().size());			
				
				// Route start is the start activity's departure (end time) and route end is the
				// end activity's arrival.
				writeTime(jsonGen, "start_time", route.getStart().getEndTime());
				writeTime(jsonGen, "end_time", route.getEnd().getArrTime());
				
				writeCapacitySize(jsonGen, "max_load", analyser.getMaxLoad(route));
				
				jsonGen.writeArrayFieldStart("act");
				for(TourActivity act : route.getActivities()){
					jsonGen.writeStartObject();
					String actName = act.getName();
					// Shipment activity names are shortened to delivery and pickup; other names
					// such as service pass through unchanged.
					if("deliverShipment".equals(actName)) actName = "delivery";
					else if("pickupShipment".equals(actName)) actName = "pickup";
					jsonGen.writeStringField("type", actName);
											
					// Every listed activity must be a JobActivity; any other kind raises
					// IllegalStateException, which the IOException handler does not catch.
					if(act instanceof TourActivity.JobActivity){
						Job job = ((TourActivity.JobActivity)act).getJob();
						
						jsonGen.writeStringField("job_id", job.getId());
						if(job instanceof Shipment) jsonGen.writeStringField("job_prop", "shipment");
						else if(job instanceof Service) jsonGen.writeStringField("job_prop", "service");
						
						writeTime(jsonGen, "arr_time", act.getArrTime());
						writeTime(jsonGen, "end_time", act.getEndTime());
						
						// Waiting is how long the vehicle stands before the time window opens,
						// floored at zero: earliest start 100 and arrival 80 give 20, arrival 120
						// gives 0.
						jsonGen.writeNumberField("waiting_time", Math.max(act.getTheoreticalEarliestOperationStartTime() - act.getArrTime(), 0.0));
						
						jsonGen.writeNumberField("operation_time", act.getOperationTime());
						
						writeTime(jsonGen, "theoretical_earliest_start_time", act.getTheoreticalEarliestOperationStartTime());
						
						writeTime(jsonGen, "theoretical_latest_start_time", act.getTheoreticalLatestOperationStartTime());
												
						jsonGen.writeNumberField("distance", analyser.getDistanceAtActivity(act, route));
						jsonGen.writeNumberField("last_distance", analyser.getLastTransportDistanceAtActivity(act, route));
						
						jsonGen.writeNumberField("last_transport_time", analyser.getLastTransportTimeAtActivity(act, route));
						jsonGen.writeNumberField("transport_time", analyser.getTransportTimeAtActivity(act, route));
						
						writeCapacitySize(jsonGen, "load_before", analyser.getLoadJustBeforeActivity(act, route));
						writeCapacitySize(jsonGen, "load_after", analyser.getLoadRightAfterActivity(act, route));
						writeCapacitySize(jsonGen, "capacity_violation_after", analyser.getCapacityViolationAfterActivity(act, route));
						
						jsonGen.writeEndObject();
					}
					else {
						throw new IllegalStateException("act of class " + act.getClass().toString() + " not supported.");
					}
				}
				jsonGen.writeEndArray();
				// The return_to_depot object is written only for vehicles that return; its
				// end_time repeats the arrival time.
				if(route.getVehicle().isReturnToDepot()){
					TourActivity act = route.getEnd();
					jsonGen.writeFieldName("return_to_depot");
					jsonGen.writeStartObject();
					
					writeTime(jsonGen, "arr_time", act.getArrTime());
					writeTime(jsonGen, "end_time", act.getArrTime());
					
					jsonGen.writeNumberField("distance", analyser.getDistanceAtActivity(act, route));
					jsonGen.writeNumberField("last_distance", analyser.getLastTransportDistanceAtActivity(act, route));
					
					jsonGen.writeEndObject();
				}
				
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same output as writeSolution_ except that each route's vehicle_id may name a substitute
	 * vehicle; all other route values still come from the route's own vehicle.
	 */
	private void writeSolutionWithModificationToVehicleId_(JsonGenerator jsonGen) {
		try {
			
			analyser.refreshStates();
						
			final double totalTime = analyser.getWaitingTime() + analyser.getServiceTime() + analyser.getTransportTime();
			
			jsonGen.writeNumberField("costs", analyser.getFixedCosts() + analyser.getVariableTransportCosts());
			jsonGen.writeNumberField("fixed_costs", analyser.getFixedCosts());
			jsonGen.writeNumberField("variable_costs", analyser.getVariableTransportCosts());
			jsonGen.writeNumberField("distance", analyser.getDistance());
			jsonGen.writeNumberField("time", totalTime);
			jsonGen.writeNumberField("waiting_time", analyser.getWaitingTime());
			jsonGen.writeNumberField("service_time", analyser.getServiceTime());
			jsonGen.writeNumberField("transport_time", analyser.getTransportTime());
			jsonGen.writeNumberField("no_deliveries", analyser.getNumberOfDeliveries());
			jsonGen.writeNumberField("no_pickups", analyser.getNumberOfPickups());
						
			jsonGen.writeNumberField("no_unassigned_jobs", solution.getUnassignedJobs().size());
			writeUnassignedJobs(jsonGen);
			
			jsonGen.writeNumberField("no_routes", solution.getRoutes().size());
						
			jsonGen.writeArrayFieldStart("routes");
			// get available vehicle index from each vehicle type
			HashMap<String, ArrayList<Integer>> vehTypesAndRespVehIndices = new HashMap<String, ArrayList<Integer>>();
			HashMap<Integer, Vehicle> vehicles = new HashMap<Integer, Vehicle>();
			// The map lookups below assume every route vehicle comes from vrp.getVehicles(); a
			// type id missing here would make get return null.
			populateVehicleDetails(vehicles, vehTypesAndRespVehIndices);
			// Vehicles whose own route is still to be written are not free for another route.
			Set<Integer> routeVehIndices = new HashSet<Integer>();
			// Holds the index of every vehicle that drives a route, so no route can claim another
			// route's vehicle before that route is written.
			for(VehicleRoute route : solution.getRoutes()) routeVehIndices.add(route.getVehicle().getIndex());
			for(VehicleRoute route : solution.getRoutes()){
				jsonGen.writeStartObject();
				Vehicle currVeh = route.getVehicle();
				String currVehTypeId = currVeh.getType().getTypeId();
				int currVehIndex = currVeh.getIndex();
				// The current route's own index is removed first, so the search reaches it rather
				// than skipping it as a still-to-be-written route.
				routeVehIndices.remove(currVehIndex);
				
				boolean isVehCompatible = false;
				Vehicle newVeh = currVeh;
				// Walk the still available vehicles of the same type in order. Stop at the route's own vehicle,
				// or at the first unused vehicle with the same shift characteristics that also satisfies the active constraints.
				for (int i=0; i<vehTypesAndRespVehIndices.get(currVehTypeId).size(); i++){
					//get available vehicle index for a specific vehicle type
					int newVehIndex = vehTypesAndRespVehIndices.get(currVehTypeId).get(i);
					
					//->newVeh is the route's own vehicle, so the json value id stays unchanged
					if (newVehIndex == currVehIndex){
						//->                             In this case, currveh has been assigned. So remove the vehicle index from vehTypesAndRespVehIndices
						vehTypesAndRespVehIndices.get(currVehTypeId).remove(i);						
						// Example: type T lists indices [0,1,2] and routes use 2 then 0; route 2
						// skips 0 (still pending), takes compatible 1 and leaves [0,2], then route
						// 0 finds itself at i=0 and keeps its own id.
						break;
					}
					
					//->newVeh drives a route that is still to be written
					if (routeVehIndices.contains(newVehIndex)) continue;
					
					//->newVeh has not yet been assigned 
					newVeh = vehicles.get(newVehIndex);
					// Each candidate overwrites isVehCompatible, so when the loop stops at the
					// route's own vehicle the flag is false and the own id is reported.
					isVehCompatible = isSameVehicleCharacteristics(currVeh, newVeh);
					
					// The non-short-circuit & is used on plain booleans, so it gives the same
					// result as &&.
					if (isVehCompatible & vehicleRestrictionConstraint){
						isVehCompatible = isVehicleCompatibleWithJob(route, newVehIndex, isVehCompatible);
					}
					
					if (isVehCompatible & maxNumJobConstraint){
						JsonNode newVehNode = (JsonNode) newVeh.getUserData();
						// A vehicle without user data has no limit, as in MaxNumberJobConstraint.
						int newVehMaxJob = newVehNode == null ? Integer.MAX_VALUE : newVehNode.path("max_num_job").asInt();

						JsonNode currVehNode = (JsonNode) currVeh.getUserData();
						int currVehMaxJob = currVehNode == null ? Integer.MAX_VALUE : currVehNode.path("max_num_job").asInt();
						
						// The substitute must allow at least as many jobs as the route's vehicle:
						// limits 5 and 8 accept the substitute, 5 and 3 reject it.
						isVehCompatible = newVehMaxJob >= currVehMaxJob;
					}
					
					if (isVehCompatible){ 
						//->                              In this case, newveh is reported for the route.
						// remove its index from vehTypesAndRespVehIndices so it is not used for another route.
						vehTypesAndRespVehIndices.get(currVehTypeId).remove(i);
						break;
					}					
				}
				// Only the reported id changes; costs, distances and the return_to_depot check
				// below still use route.getVehicle().
				if (isVehCompatible) {  
					// newVeh is used
					jsonGen.writeStringField("vehicle_id", newVeh.getId());
				} 
				else{
					//-> currVeh is used
					jsonGen.writeStringField("vehicle_id", currVeh.getId());
				} 
				
				jsonGen.writeNumberField("fixed_costs", analyser.getFixedCosts(route));
				jsonGen.writeNumberField("variable_costs", analyser.getVariableTransportCosts(route));
				
				jsonGen.writeNumberField("distance", analyser.getDistance(route));
				jsonGen.writeNumberField("transport_time", analyser.getTransportTime(route));
				
				jsonGen.writeNumberField("no_activities", route.getActivities().size());			
				
				writeTime(jsonGen, "start_time", route.getStart().getEndTime());
				writeTime(jsonGen, "end_time", route.getEnd().getArrTime());
				
				writeCapacitySize(jsonGen, "max_load", analyser.getMaxLoad(route));
				
				jsonGen.writeArrayFieldStart("act");
				for(TourActivity act : route.getActivities()){
					jsonGen.writeStartObject();
					String actName = act.getName();
					if("deliverShipment".equals(actName)) actName = "delivery";
					else if("pickupShipment".equals(actName)) actName = "pickup";
					jsonGen.writeStringField("type", actName);
											
					if(act instanceof TourActivity.JobActivity){
						Job job = ((TourActivity.JobActivity)act).getJob();
						
						jsonGen.writeStringField("job_id", job.getId());
						if(job instanceof Shipment) jsonGen.writeStringField("job_prop", "shipment");
						else if(job instanceof Service) jsonGen.writeStringField("job_prop", "service");
						
						writeTime(jsonGen, "arr_time", act.getArrTime());
						writeTime(jsonGen, "end_time", act.getEndTime());
						
						jsonGen.writeNumberField("waiting_time", Math.max(act.getTheoreticalEarliestOperationStartTime() - act.getArrTime(), 0.0));
						
						jsonGen.writeNumberField("operation_time", act.getOperationTime());
						
						writeTime(jsonGen, "theoretical_earliest_start_time", act.getTheoreticalEarliestOperationStartTime());
						
						writeTime(jsonGen, "theoretical_latest_start_time", act.getTheoreticalLatestOperationStartTime());
												
						jsonGen.writeNumberField("distance", analyser.getDistanceAtActivity(act, route));
						jsonGen.writeNumberField("last_distance", analyser.getLastTransportDistanceAtActivity(act, route));
						
						jsonGen.writeNumberField("last_transport_time", analyser.getLastTransportTimeAtActivity(act, route));
						jsonGen.writeNumberField("transport_time", analyser.getTransportTimeAtActivity(act, route));
						
						writeCapacitySize(jsonGen, "load_before", analyser.getLoadJustBeforeActivity(act, route));
						writeCapacitySize(jsonGen, "load_after", analyser.getLoadRightAfterActivity(act, route));
						writeCapacitySize(jsonGen, "capacity_violation_after", analyser.getCapacityViolationAfterActivity(act, route));
						
						jsonGen.writeEndObject();
					}
					else {
						throw new IllegalStateException("act of class " + act.getClass().toString() + " not supported.");
					}
				}
				jsonGen.writeEndArray();
				if(route.getVehicle().isReturnToDepot()){
					TourActivity act = route.getEnd();
					jsonGen.writeFieldName("return_to_depot");
					jsonGen.writeStartObject();
					
					writeTime(jsonGen, "arr_time", act.getArrTime());
					writeTime(jsonGen, "end_time", act.getArrTime());
					
					jsonGen.writeNumberField("distance", analyser.getDistanceAtActivity(act, route));
					jsonGen.writeNumberField("last_distance", analyser.getLastTransportDistanceAtActivity(act, route));
					
					jsonGen.writeEndObject();
				}
				
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the incoming flag unless some job on the route has false at isAllowed[job
	 * index][vehicle index], in which case it returns false; a route without jobs keeps the flag.
	 */
	private boolean isVehicleCompatibleWithJob(VehicleRoute route, int newVehIndex, boolean isVehCompatible) {
		 for (Job job: route.getTourActivities().getJobs()){
			int jobIndex = job.getIndex();
			boolean[][] isAllowed = vehicleRestrictionConstraintObj.getIsAllowed();					
			 if (!isAllowed[jobIndex][newVehIndex]){// if false, vehicle is not allowed for that job. newVeh cannot substitute vehicle of route
				 isVehCompatible = false;
				 break;
			 }
		 }
		return isVehCompatible;
	}

	/**
	 * Fills the index-to-vehicle map and the list of vehicle indices per vehicle type id.
	 */
	private void populateVehicleDetails(HashMap<Integer, Vehicle> vehicles,
			HashMap<String, ArrayList<Integer>> vehTypesAndRespVehIndices) {
		// The list order per type follows the iteration order of vrp.getVehicles(), and that order
		// decides which substitute is tried first.
		for (Vehicle veh: vrp.getVehicles()){
		 String vehTypeId = veh.getType().getTypeId();					
		 int vehIndex = veh.getIndex();
		 vehicles.put(vehIndex, veh);
		 
		 if (vehTypesAndRespVehIndices.containsKey(vehTypeId)){
			 vehTypesAndRespVehIndices.get(vehTypeId).add(vehIndex);
		 }
		 else{
			 ArrayList<Integer> vehIndices = new ArrayList<Integer>();
			 vehIndices.add(vehIndex);
			 vehTypesAndRespVehIndices.put(vehTypeId, vehIndices);
		 }
		}
	}

	/**
	 * Compares shift window and start and end coordinates with exact double equality, plus the
	 * return flag; location ids, skills and user data are not compared.
	 */
	private static boolean isSameVehicleCharacteristics(Vehicle currVeh, Vehicle newVeh) {
		
		return (currVeh.getEarliestDeparture() == newVeh.getEarliestDeparture()
				& currVeh.getLatestArrival() == newVeh.getLatestArrival()
				& currVeh.getStartLocation().getCoordinate().getX() == newVeh.getStartLocation().getCoordinate().getX()
				& currVeh.getStartLocation().getCoordinate().getY() == newVeh.getStartLocation().getCoordinate().getY()
				& currVeh.getEndLocation().getCoordinate().getX() == newVeh.getEndLocation().getCoordinate().getX()
				& currVeh.getEndLocation().getCoordinate().getY() == newVeh.getEndLocation().getCoordinate().getY()
				& currVeh.isReturnToDepot() == newVeh.isReturnToDepot());
	}
	

	/**
	 * Writes the unassigned job ids, then, only when a reason tracker exists, one {job_id, reason}
	 * object per job in the same order.
	 */
	private void writeUnassignedJobs(JsonGenerator jsonGen) throws IOException {
		jsonGen.writeArrayFieldStart("unassigned_jobs");
		for(Job j : solution.getUnassignedJobs()){
			jsonGen.writeString(j.getId());
		}
		jsonGen.writeEndArray();
		if(reasonTracker != null){
			jsonGen.writeArrayFieldStart("unassigned_reasons");
			for(Job j : solution.getUnassignedJobs()){
				String jobId = j.getId();
				reasonTracker.getMostLikelyReasonCode(jobId);
				jsonGen.writeStartObject();
				jsonGen.writeStringField("job_id", j.getId());
				// The reason text is the tracker's most likely reason for that job id.
				jsonGen.writeStringField("reason", reasonTracker.getMostLikelyReason(j.getId()));
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		}
	}

	/**
	 * Writes a problem-only document: fleet size as the enum's string form, then vehicles, vehicle
	 * types and services, all inside one object.
	 */
	private void writeProblem(JsonGenerator jsonGen) throws IOException{
		jsonGen.setPrettyPrinter(new DefaultPrettyPrinter());
		jsonGen.writeStartObject();
		jsonGen.writeStringField("fleet_size",vrp.getFleetSize().toString() );
		writeVehicles(jsonGen);
		writeVehicleTypes(jsonGen);
		writeServices(jsonGen);
		jsonGen.writeEndObject();
		jsonGen.flush();
		jsonGen.close();
	}
	
	/**
	 * Each distinct type used by a vehicle is written once, with its capacity per dimension and
	 * its fixed, per-distance and per-time cost parameters.
	 */
	private void writeVehicleTypes(JsonGenerator jsonGen) {
		try {
			jsonGen.writeArrayFieldStart("vehicle_types");
			// Types come from a HashSet, so their order in the array is not fixed.
			Collection<VehicleType> types = getTypes(vrp.getVehicles());
			for(VehicleType type : types){
				jsonGen.writeStartObject();
				jsonGen.writeStringField("id", type.getTypeId());
				jsonGen.writeArrayFieldStart("capacity");
				for(int i=0;i<type.getCapacityDimensions().getNuOfDimensions();i++){
					jsonGen.writeNumber(type.getCapacityDimensions().get(i));
				}
				jsonGen.writeEndArray();
				jsonGen.writeNumberField("fixed_costs", type.getVehicleCostParams().fix);
				jsonGen.writeNumberField("distance_dependent_costs",
						type.getVehicleCostParams().perDistanceUnit);
				jsonGen.writeNumberField("time_dependent_costs",
						type.getVehicleCostParams().perTimeUnit);
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		} catch (IOException e) {
			// A failure is printed and not rethrown; writeProblem then goes on writing the
			// remaining sections.
			e.printStackTrace();
		}
	}

	/**
	 * Deduplicates types by VehicleType equality, so vehicles sharing a type produce one entry.
	 */
	private Collection<VehicleType> getTypes(Collection<Vehicle> vehicles) {
		Set<VehicleType> types = new HashSet<VehicleType>();
		for(Vehicle v : vehicles) types.add(v.getType());
		return types;
	}

	/**
	 * Writes each vehicle with start address (lon is X, lat is Y), return flag, shift times, type
	 * id and skills.
	 */
	private void writeVehicles(JsonGenerator jsonGen)  {
		try {
			jsonGen.writeArrayFieldStart("vehicles");
			for(Vehicle vehicle : vrp.getVehicles()){
				jsonGen.writeStartObject();
				jsonGen.writeStringField("id", vehicle.getId());
				jsonGen.writeObjectFieldStart("start_address");
				jsonGen.writeStringField("id", vehicle.getStartLocation().getId());
				jsonGen.writeNumberField("lon", vehicle.getStartLocation().getCoordinate().getX());
				jsonGen.writeNumberField("lat", vehicle.getStartLocation().getCoordinate().getY());
				jsonGen.writeEndObject();
				jsonGen.writeBooleanField("return_to_depot", vehicle.isReturnToDepot());
				// end_address is written only when the end differs from the start in coordinate or
				// id, so a reader must fall back to start_address when it is missing.
				if(!(vehicle.getStartLocation().getCoordinate().equals(vehicle.getEndLocation().getCoordinate()))
						|| !(vehicle.getStartLocation().getId().equals(vehicle.getEndLocation().getId()))){
					jsonGen.writeObjectFieldStart("end_address");
					jsonGen.writeStringField("id", vehicle.getEndLocation().getId());
					jsonGen.writeNumberField("lon", vehicle.getEndLocation().getCoordinate().getX());
					jsonGen.writeNumberField("lat", vehicle.getEndLocation().getCoordinate().getY());
					jsonGen.writeEndObject();
				}
				// Shift times go through writeTime and may appear as date strings or as numbers.
				writeTime(jsonGen, "earliest_start", vehicle.getEarliestDeparture());
				writeTime(jsonGen, "latest_end", vehicle.getLatestArrival());
				jsonGen.writeStringField("type_id", vehicle.getType().getTypeId());
				jsonGen.writeArrayFieldStart("skills");
				for(String skill : vehicle.getSkills().values()){
					jsonGen.writeString(skill);
				}
				jsonGen.writeEndArray();
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Only jobs that are Service instances are written; others, such as Shipment, are skipped.
	 */
	private void writeServices(JsonGenerator jsonGen) {
		try {
			jsonGen.writeArrayFieldStart("services");
			for(Job job : vrp.getJobs().values()){
				if(!(job instanceof Service)) continue;
				Service service = (Service)job;
				jsonGen.writeStartObject();
				jsonGen.writeStringField("id", service.getId());
				jsonGen.writeStringField("type", service.getType());
				jsonGen.writeStringField("name", service.getName());
				jsonGen.writeObjectFieldStart("address");
				jsonGen.writeStringField("id", service.getLocation().getId());
				jsonGen.writeNumberField("lon", service.getLocation().getCoordinate().getX());
				jsonGen.writeNumberField("lat", service.getLocation().getCoordinate().getY());
				jsonGen.writeEndObject();
				jsonGen.writeNumberField("service_duration", service.getServiceDuration());
				jsonGen.writeObjectFieldStart("time_window");
				// Unlike vehicle shift times, time window bounds are written as raw numbers
				// without writeTime conversion.
				jsonGen.writeNumberField("start", service.getTimeWindow().getStart());
				jsonGen.writeNumberField("end", service.getTimeWindow().getEnd());
				jsonGen.writeEndObject();
				jsonGen.writeArrayFieldStart("size");
				// Size is written per capacity dimension, matching the vehicle type capacity
				// arrays.
				for(int i=0;i<service.getSize().getNuOfDimensions();i++){
					jsonGen.writeNumber(service.getSize().get(i));
				}
				jsonGen.writeEndArray();
				jsonGen.writeArrayFieldStart("required_skills");
				for(String skill : service.getRequiredSkills().values()){
					jsonGen.writeString(skill);
				}
				jsonGen.writeEndArray();
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
