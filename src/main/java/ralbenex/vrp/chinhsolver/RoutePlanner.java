/*
 * Runs a jsprit vehicle routing solve driven by command-line options. A JSON problem is read into
 * a shared problem builder, a transport cost model is chosen, initial routes are optionally
 * seeded, and the builder is frozen into the problem. A custom objective is then installed, the
 * constraint flags become state updaters and constraints, and the algorithm is built with its
 * termination rules and listeners. Finally it searches and writes the best solution as JSON. Most
 * setters return this so run can chain them, and the order matters: builder inputs must come
 * before buildModel, and buildAlgorithm needs the built problem and any objective already set.
 */
package ralbenex.vrp.chinhsolver;

import com.graphhopper.jsprit.core.algorithm.VehicleRoutingAlgorithm;
import com.graphhopper.jsprit.core.algorithm.box.Jsprit;
import com.graphhopper.jsprit.core.algorithm.listener.IterationEndsListener;
import com.graphhopper.jsprit.core.algorithm.recreate.BreakScheduling;
import com.graphhopper.jsprit.core.algorithm.state.StateManager;
import com.graphhopper.jsprit.core.algorithm.state.UpdateActivityTimes;
import com.graphhopper.jsprit.core.algorithm.state.UpdateEndLocationIfRouteIsOpen;
import com.graphhopper.jsprit.core.algorithm.state.UpdateFutureWaitingTimes;
import com.graphhopper.jsprit.core.algorithm.state.UpdateVariableCosts;
import com.graphhopper.jsprit.core.algorithm.state.UpdateVehicleDependentPracticalTimeWindows;
import com.graphhopper.jsprit.core.algorithm.termination.IterationWithoutImprovementTermination;
import com.graphhopper.jsprit.core.algorithm.termination.TimeTermination;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.constraint.Constraint;
import com.graphhopper.jsprit.core.problem.constraint.ConstraintManager;
import com.graphhopper.jsprit.core.problem.cost.VehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.solution.SolutionCostCalculator;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.BreakActivity;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleTypeKey;
import com.graphhopper.jsprit.core.reporting.SolutionPrinter;
import com.graphhopper.jsprit.core.util.ActivityTimeTracker;
import com.graphhopper.jsprit.core.util.DistanceUnit;
import com.graphhopper.jsprit.core.util.EuclideanCosts;
import com.graphhopper.jsprit.core.util.GreatCircleCosts;
import com.graphhopper.jsprit.core.util.RandomNumberGeneration;
import com.graphhopper.jsprit.core.util.Solutions;
import com.graphhopper.jsprit.core.util.UnassignedJobReasonTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.constraint.MaxNumberJobConstraint;
import ralbenex.vrp.chinhsolver.constraint.SameVehicleConstraint;
import ralbenex.vrp.chinhsolver.constraint.VehicleRestrictionConstraint;
import ralbenex.vrp.chinhsolver.distancematrix.DistanceMatrixBuilder;
import ralbenex.vrp.chinhsolver.io.VrpJsonReader;
import ralbenex.vrp.chinhsolver.io.VrpJsonWriter;
import ralbenex.vrp.chinhsolver.util.DepartureTimeReScheduler;

public class RoutePlanner {

	private static final Logger LOG = LoggerFactory.getLogger(RoutePlanner.class.getName());

	String sAlgorithm = "algorithm.xml";
	/**
	 * Defaults used when no setter overrides them; run passes its own default of 1 thread.
	 */
	int nThreads = 2;
	int maxIteration = 500;
	/**
	 * A value of -1 means the rule is off; the setters accept only positive values, so once
	 * enabled the rule cannot be switched back off.
	 */
	int maxIterationWithoutImprovement = -1;
	double maxRunningTime = -1.0;
	
	// Problem
	protected VrpJsonReader vrpJsonReader; 
	/**
	 * The same builder instance the reader fills; the cost matrix and initial routes are added to
	 * it too, and buildModel turns it into vrpProblem.
	 */
	protected VehicleRoutingProblem.Builder vrpProblemBuilder;	
	protected VehicleRoutingProblem vrpProblem;
	/**
	 * Created in buildAlgorithm and handed to the JSON writer so unassigned jobs can be reported
	 * with reason codes.
	 */
	protected UnassignedJobReasonTracker vrpReasonTracker;
	protected VehicleRoutingAlgorithm vrpAlgorithm;
	/**
	 * Stays null until optimize finishes; printOutSolution checks for that.
	 */
	protected VehicleRoutingProblemSolution vrpBestSolution;
	
	// Solution
	public VehicleRoutingProblem getVrpProblem() {
		return vrpProblem;
	}

	public VehicleRoutingProblemSolution getVrpBestSolution() {
		return vrpBestSolution;
	}
	
	/**
	 * Stays null unless a setSolutionCostCalculator variant runs before buildAlgorithm, which
	 * passes it to jsprit as the objective.
	 */
	protected SolutionCostCalculator vrpSolutionCostCalculator;
	protected VehicleRoutingTransportCosts vrpRoutingCosts = null;                
	/**
	 * Both managers are created in _addConstraints and shared with the jsprit builder and
	 * BreakScheduling, so all of them see the same route states.
	 */
	protected StateManager stateManager;
	protected ConstraintManager constraintManager;
	protected VrpJsonWriter vrpJsonWriter;

	// Constraints	
	protected boolean capacityConstraint = false;
	protected boolean vehicleRestrictionConstraint = false;
	protected boolean timeWindowConstraint = false;
	protected boolean skillConstraint = false;
	protected boolean vehicleBreakConstraint = false;
	protected boolean sameVehicleConstraint = false;
	protected boolean maxNumJobConstraint = false;
	
	// Solution processing
	protected boolean assignLowestIndexVehiclesFirst = false;
	/**
	 * Only assigned when the vehicle restriction flag is on; otherwise the writer receives null.
	 */
	VehicleRestrictionConstraint vehicleRestrictionConstraintObj;
	
	/**
	 * The reader is bound to this builder, so reading input directly populates the problem being
	 * built.
	 */
	public RoutePlanner()
	{
		vrpProblemBuilder = VehicleRoutingProblem.Builder.newInstance();
		vrpJsonReader = new VrpJsonReader(vrpProblemBuilder);		
	}
	
	public RoutePlanner readInput(String sInput)
	{
		LOG.info("Read input file");
		
		LOG.info("Set constraint: Drivers must arrive before due time");
		
		// Set before read so the option is in effect while the file is parsed.
		vrpJsonReader.setSubstractDueTimeByServiceDuration(false);
		vrpJsonReader.read(sInput);
		
		return this;
	}
		
	// Post processing solution		
	public void setAssignLowestIndexVehiclesFirst(boolean assignLowestIndexVehiclesFirst) {
		this.assignLowestIndexVehiclesFirst = assignLowestIndexVehiclesFirst;
	}
	
	/**
	 * Matches the token as a substring anywhere in the value, and can only turn the option on;
	 * null or empty leaves it unchanged.
	 */
	public RoutePlanner setSolutionProcessing(String optionValue)
	{
		if(optionValue != null && !optionValue.isEmpty())
			if(optionValue.contains("LowIdxVeh1st"))
				setAssignLowestIndexVehiclesFirst(true);
		return this;
	}
		
	/**
	 * Must run before buildModel, since the routes are added to the builder and are not seen by an
	 * already built problem.
	 */
	public RoutePlanner setInitialRoutes(String sInitialRoutes)
	{
		if(sInitialRoutes != null && !sInitialRoutes.isEmpty())
		{
			LOG.info("Set up initial routes");
			
			File f = new File(sInitialRoutes);
			
			VehicleRoutingProblemSolution initialSol;
			
			// An existing path is read as a file; any other string is handed to the reader's
			// String overload as is.
			if(f.exists())
			{
				initialSol = vrpJsonReader.readSolution(f);
			}
			else
			{
				initialSol = vrpJsonReader.readSolution(sInitialRoutes);
			}
			
			
			// A null result adds nothing, and the search proceeds without initial routes.
			if(initialSol != null)
			{
				LOG.info("Initial route has been added and preserved");
				vrpProblemBuilder.addInitialVehicleRoutes(initialSol.getRoutes());				
			}
				
		}	
		
		return this;
	}
		
	/**
	 * Branches are tried in order: an existing file, then any value containing an http or https
	 * scheme, then the exact word greatCircle; anything else, including run's default "euclide",
	 * falls back to Euclidean costs.
	 */
	public RoutePlanner setTransportCostMatrix(String sCostMatrix)
	{
		if(new File(sCostMatrix).isFile())
		{
			LOG.info("Read distance matrix from file");			
			vrpRoutingCosts = new DistanceMatrixBuilder(vrpJsonReader.getLocationMap(), sCostMatrix).readMatrixFromFile();			
		}
		else if(sCostMatrix.contains("http://") || sCostMatrix.contains("https://"))
		{
			LOG.info("Query distance matrix from "+sCostMatrix);
			
			vrpRoutingCosts = new DistanceMatrixBuilder(vrpJsonReader.getLocationMap(), sCostMatrix).queryMatrixFromWebService();
		}
		else if(sCostMatrix.contentEquals("greatCircle"))
		{
			LOG.info("Use GreatCircle to measure distance");
			
			vrpRoutingCosts = new GreatCircleCosts(DistanceUnit.Kilometer);
			
			((GreatCircleCosts) vrpRoutingCosts).setSpeed(1.0);
		}
		else
		{
			LOG.info("Use Euclidean formula to measure distance");
						
			vrpRoutingCosts = new EuclideanCosts();			
		}
		
		// Guards against a matrix builder returning null, in which case no routing cost is set
		// here.
		if(vrpRoutingCosts != null)			
			vrpProblemBuilder.setRoutingCost(vrpRoutingCosts);
		
		return this;
	}
	
	/**
	 * An unparsable value leaves the multiplier at 0 and negative values are clamped to 0, which
	 * turns the balance penalty off.
	 */
	public RoutePlanner setSolutionCostCalculator(String optionValue)
	{
		double inputCostMultiplier = 0;
		try {
			inputCostMultiplier = Double.parseDouble(optionValue);
		}
		catch(Exception e)
		{
			LOG.error(e.getStackTrace().toString());
		}
		
		final double equalJobCostMultiplier = Double.max(inputCostMultiplier, 0);
		
		vrpSolutionCostCalculator = new SolutionCostCalculator() {
		
			@Override
			public double getCosts(VehicleRoutingProblemSolution solution) {

				double costs = 0.0;			
				
				int maxNumJob = 0;
				double[] jobsNumByRoute = new double [solution.getRoutes().size()];
				
				int tracker = 0;
				
				for(VehicleRoute route : solution.getRoutes()) {
					
					// Counts all activities on the route, break activities included.
					jobsNumByRoute[tracker] = route.getActivities().size();
					tracker ++;
					
					maxNumJob = Integer.max(route.getActivities().size(), maxNumJob);
					
					costs += route.getVehicle().getType().getVehicleCostParams().fix;
					
					TourActivity prevAct = route.getStart();
					
					for(TourActivity act : route.getActivities()) {
						costs += vrpProblem.getTransportCosts().getTransportCost(prevAct.getLocation(), act.getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());					
						costs += vrpProblem.getActivityCosts().getActivityCost(act, act.getArrTime(), route.getDriver(), route.getVehicle());						
						prevAct = act;					
					}
				
					costs += vrpProblem.getTransportCosts().getTransportCost(prevAct.getLocation(), route.getEnd().getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());				
				}
				
				// Snapshot of the base cost before any penalty; every penalty below is a multiple
				// of it.
				double maxCost = costs;
				
				for(VehicleRoute route : solution.getRoutes()) {
									
					boolean hasBreak = false;
					for(TourActivity act : route.getActivities()) {						
						if(act instanceof BreakActivity)
						{
							hasBreak = true;
							break;
						}
					}	
					
					// A vehicle with a break but no BreakActivity on its route is penalised only
					// if it reaches the end after the break window closes; e.g. base 1000, break
					// of 30 at rate 1 adds 4*(2000+30) = 8120.
					if(route.getVehicle().getBreak() != null && !hasBreak)
						if(route.getEnd().getArrTime() > route.getVehicle().getBreak().getTimeWindow().getEnd())
							costs += 4*(maxCost*2 + route.getVehicle().getBreak().getServiceDuration()*route.getVehicle().getType().getVehicleCostParams().perServiceTimeUnit);
				}			
				
				Variance variance = new Variance();
				// The two-argument evaluate uses the given value as the mean, so spread is
				// measured around the largest route size with an n-1 divisor: sizes 4, 2, 0 with
				// max 4 give (0+4+16)/2 = 10.
				double varianceValue = variance.evaluate(jobsNumByRoute, maxNumJob);
				
				costs += equalJobCostMultiplier*maxCost*varianceValue;
				
				// A lower priority number costs more: with base 1000, priority 1 adds 20000 and
				// priority 10 adds 2000.
				for(Job j : solution.getUnassignedJobs())
					costs += maxCost*2*(11 - j.getPriority());
				 
				return costs;
			}
		};
		
		return this;
	}
	
	/**
	 * Same objective as setSolutionCostCalculator except for how route-size spread is measured;
	 * run does not call it.
	 */
	public RoutePlanner setSolutionCostCalculator1(String optionValue)
	{
		double inputCostMultiplier = 0;
		try {
			inputCostMultiplier = Double.parseDouble(optionValue);
		}
		catch(Exception e)
		{
			LOG.error(e.getStackTrace().toString());
		}
		
		final double equalJobCostMultiplier = Double.max(inputCostMultiplier, 0);
		
		vrpSolutionCostCalculator = new SolutionCostCalculator() {
		
			@Override
			public double getCosts(VehicleRoutingProblemSolution solution) {

				double costs = 0.0;			
				
				int maxNumJob = 0;
				double[] jobsNumByRoute = new double [solution.getRoutes().size()];
				
				int tracker = 0;
				
				for(VehicleRoute route : solution.getRoutes()) {
					
					jobsNumByRoute[tracker] = route.getActivities().size();
					tracker ++;
					
					maxNumJob = Integer.max(route.getActivities().size(), maxNumJob);
					
					costs += route.getVehicle().getType().getVehicleCostParams().fix;
					
					TourActivity prevAct = route.getStart();
					
					for(TourActivity act : route.getActivities()) {
						costs += vrpProblem.getTransportCosts().getTransportCost(prevAct.getLocation(), act.getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());					
						costs += vrpProblem.getActivityCosts().getActivityCost(act, act.getArrTime(), route.getDriver(), route.getVehicle());						
						prevAct = act;					
					}
				
					costs += vrpProblem.getTransportCosts().getTransportCost(prevAct.getLocation(), route.getEnd().getLocation(), prevAct.getEndTime(), route.getDriver(), route.getVehicle());				
				}
				
				double maxCost = costs;
				
				for(VehicleRoute route : solution.getRoutes()) {
									
					boolean hasBreak = false;
					for(TourActivity act : route.getActivities()) {						
						if(act instanceof BreakActivity)
						{
							hasBreak = true;
							break;
						}
					}	
					
					if(route.getVehicle().getBreak() != null && !hasBreak)
						if(route.getEnd().getArrTime() > route.getVehicle().getBreak().getTimeWindow().getEnd())
							costs += 4*(maxCost*2 + route.getVehicle().getBreak().getServiceDuration()*route.getVehicle().getType().getVehicleCostParams().perServiceTimeUnit);
				}			
				
				Variance variance = new Variance();
				// Here the variance is about the real mean: sizes 4, 2, 0 have mean 2 and give
				// (4+0+4)/2 = 4.
				double varianceValue = variance.evaluate(jobsNumByRoute);
				
				costs += equalJobCostMultiplier*maxCost*varianceValue;
				
				for(Job j : solution.getUnassignedJobs())
					costs += maxCost*2*(11 - j.getPriority());
				 
				return costs;
			}
		};
		
		return this;
	}
	
	public RoutePlanner buildModel()
	{
		LOG.info("Initialize model and algorithm");
		
		// Freezes the builder; anything added to the builder afterwards does not reach vrpProblem.
		vrpProblem = vrpProblemBuilder.build();
		
		LOG.info("Model: "+vrpProblem.toString());
		
		return this;
	}
	
	public RoutePlanner addCapacityConstraint() {
		capacityConstraint = true;
		return this;
	}
	
	public RoutePlanner addTimeWindowsConstraint() {
		timeWindowConstraint = true;
		return this;
	}
	
	public RoutePlanner addSkillConstraint() {
		skillConstraint = true;
		return this;
	}
	
	public RoutePlanner addVehicleRestrictionConstraint() {
		vehicleRestrictionConstraint = true;
		return this;
	}
	
	public RoutePlanner addVehicleBreakConstraint() {
		vehicleBreakConstraint = true;
		return this;
	}
	
	public RoutePlanner addSameVehicleConstraint() {
		sameVehicleConstraint = true;
		return this;
	}
	public RoutePlanner addMaxNumberJobConstraint() {
		maxNumJobConstraint = true;
		return this;
	}
	/**
	 * Zero or negative arguments are ignored and the current value is kept; the same holds for the
	 * other limit setters below.
	 */
	public RoutePlanner setNThreads(int n)
	{
		if(n > 0)
			this.nThreads = n;
		
		return this;
	}
	
	public RoutePlanner setMaxIteration(int n)
	{
		if(n > 0)
			this.maxIteration = n;
		
		return this;
	}
	
	/**
	 * Given in minutes and converted to milliseconds in buildAlgorithm.
	 */
	public RoutePlanner setMaxRunningTime(double timeInMinutes)
	{
		if(timeInMinutes > 0)
			this.maxRunningTime = timeInMinutes;
		
		return this;
	}
	
	public RoutePlanner setMaxIterationWithoutImprovement(int n)
	{
		if(n > 0)
			this.maxIterationWithoutImprovement = n;
		
		return this;
	}
	
	public RoutePlanner setAlgoConfig(String sAlgorithm)
	{
		if(sAlgorithm != null && !sAlgorithm.isEmpty())
		{
			this.sAlgorithm = sAlgorithm;
		}
		
		return this;
	}
	
	/**
	 * Each keyword is matched as a substring, so any separator works; run's default
	 * "capacity_timeWindow" enables exactly capacity and time windows. Flags take effect only when
	 * buildAlgorithm runs.
	 */
	public RoutePlanner setConstraints(String sConstraints)
	{
		if(sConstraints != null && !sConstraints.isEmpty())
		{
			if(sConstraints.contains("capacity"))
				addCapacityConstraint();
			
			if(sConstraints.contains("timeWindow"))
				addTimeWindowsConstraint();
			
			if(sConstraints.contains("skill"))
				addSkillConstraint();
			
			if(sConstraints.contains("restrictJobsToSpecificVehicles"))
				addVehicleRestrictionConstraint();
			
			if(sConstraints.contains("vehicleBreak"))
				addVehicleBreakConstraint();

			if(sConstraints.contains("sameVehicle"))
				addSameVehicleConstraint();
			
			if(sConstraints.contains("maxNumJob"))
				addMaxNumberJobConstraint();
		}
	
		return this;
	}
	
	/**
	 * Requires buildModel first, since both managers are built on vrpProblem. The open-route end
	 * location updater is added whatever flags are set.
	 */
	protected void _addConstraints()
	{
		stateManager = new StateManager(vrpProblem);
		
		stateManager.addStateUpdater(new UpdateEndLocationIfRouteIsOpen());
		
		constraintManager = new ConstraintManager(vrpProblem, stateManager);	
		
		if(skillConstraint)
		{
			LOG.info("Add Skill constraint");
			constraintManager.addSkillsConstraint();
			stateManager.updateSkillStates();
		}
		
		if(timeWindowConstraint)
		{
			LOG.info("Add TimeWindow constraint");
			constraintManager.addTimeWindowConstraint();
			
			stateManager.updateTimeWindowStates();
						
			// Practical time windows depend on the vehicle, so they are computed for the vehicles
			// returned by the selector below.
			UpdateVehicleDependentPracticalTimeWindows twUpdater = new UpdateVehicleDependentPracticalTimeWindows(stateManager, vrpProblem.getTransportCosts(), vrpProblem.getActivityCosts());
			
			// Practical time windows are computed once per distinct vehicle type
			twUpdater.setVehiclesToUpdate(new UpdateVehicleDependentPracticalTimeWindows.VehiclesToUpdate() {
				
				// Filled lazily on the first call; the first vehicle met for each type key
				// represents that type. The route argument does not affect the result.
				Map<VehicleTypeKey, Vehicle> uniqueTypes = new HashMap<VehicleTypeKey, Vehicle>();
				
				@Override
				public Collection<Vehicle> get(VehicleRoute vehicleRoute) {

					if(uniqueTypes.isEmpty()){
						for(Vehicle v : vrpProblem.getVehicles()) {
							if(!uniqueTypes.containsKey(v.getVehicleTypeIdentifier())) {
								uniqueTypes.put(v.getVehicleTypeIdentifier(), v);
							}
						}
					}					

					// A fresh list is returned on each call, so callers cannot alter the cached
					// map.
					Collection<Vehicle> vehicles = new ArrayList<Vehicle>();
					vehicles.addAll(uniqueTypes.values());
					
					return vehicles;
				}
				
			});
			stateManager.addStateUpdater(twUpdater);
			
			// Activity times, variable costs and future waiting times are registered here because
			// buildAlgorithm turns off jsprit's core state and constraint setup.
			stateManager.addStateUpdater(new UpdateActivityTimes(vrpProblem.getTransportCosts(), ActivityTimeTracker.ActivityPolicy.AS_SOON_AS_TIME_WINDOW_OPENS, vrpProblem.getActivityCosts()));
			stateManager.addStateUpdater(new UpdateVariableCosts(vrpProblem.getActivityCosts(), vrpProblem.getTransportCosts(), stateManager));
			stateManager.addStateUpdater(new UpdateFutureWaitingTimes(stateManager, vrpProblem.getTransportCosts()));
		}
		
		if(capacityConstraint)
		{
			LOG.info("Add Capacity constraint");
			constraintManager.addLoadConstraint();
			// Load states must be tracked for the load constraint to check capacity.
			stateManager.updateLoadStates();
		}
		
		if(vehicleRestrictionConstraint)
		{
			LOG.info("Add Vehicle restriction constraint");
			vehicleRestrictionConstraintObj = new VehicleRestrictionConstraint(vrpProblem);
			constraintManager.addConstraint(vehicleRestrictionConstraintObj);
		}
		
		if(sameVehicleConstraint)
		{
			LOG.info("Add Same Vehicle constraint");
			constraintManager.addConstraint(new SameVehicleConstraint(vrpProblem, stateManager));
		}
		
		if(maxNumJobConstraint)
		{
			LOG.info("Add Maximum number of job in route constraint");
			constraintManager.addConstraint(new MaxNumberJobConstraint(vrpProblem));
		}
	}
	
	/**
	 * Needs buildModel to have run and, for the custom objective, a prior
	 * setSolutionCostCalculator call.
	 */
	public RoutePlanner buildAlgorithm()
	{
		_addConstraints();

		// Resets jsprit's shared random generator so repeated runs on the same input start from
		// the same random state.
		RandomNumberGeneration.reset();
		String activateFastRegret = "true";
		
		// Fast regret is switched off whenever the problem reports a non-null initial route
		// collection.
		if(vrpProblem.getInitialVehicleRoutes() != null) {
			activateFastRegret = "false";
		}
		
		boolean wantCoreStateAndConstraintStuff = false;
		
		vrpAlgorithm = Jsprit.Builder.newInstance(vrpProblem)
				.addCoreStateAndConstraintStuff(wantCoreStateAndConstraintStuff)
				.setStateAndConstraintManager(stateManager, constraintManager)
				.setObjectiveFunction(vrpSolutionCostCalculator)	
				.setProperty(Jsprit.Parameter.FAST_REGRET, activateFastRegret).setProperty(Jsprit.Parameter.THREADS, nThreads+"")
				.setProperty(Jsprit.Parameter.VEHICLE_SWITCH, "false")
				.buildAlgorithm();		
		
		// Both the default and setMaxIteration keep this non-negative, so the iteration cap is set
		// on every build.
		if(maxIteration >= 0) {
			LOG.info("Max interations: " + maxIteration + " iterations");
			vrpAlgorithm.setMaxIterations(maxIteration);
		}
		
		if(maxRunningTime > 0) {
			LOG.info("Max running time: " + maxRunningTime + " minutes");
			// For example 2.5 minutes becomes 150000 ms; the termination is also added as a
			// listener so it is notified when the search begins.
			TimeTermination timeTermination = new TimeTermination((long) (maxRunningTime * 60 * 1000)); // Jsprit time termination use milliseconds
			vrpAlgorithm.setPrematureAlgorithmTermination(timeTermination);	
			vrpAlgorithm.addListener(timeTermination);
		}
		
		// Added beside the time limit, so the search stops by whichever rule is met first.
		if(maxIterationWithoutImprovement > 0) {
			LOG.info("Max interations Without Improvement: " + maxIterationWithoutImprovement + " iterations");
			vrpAlgorithm.addTerminationCriterion(new IterationWithoutImprovementTermination(maxIterationWithoutImprovement));	
		}
		
		if(vehicleBreakConstraint)
		{
			LOG.info("Add Vehicle Break constraint");
			vrpAlgorithm.addListener(new BreakScheduling(vrpProblem, stateManager, constraintManager));
		}
		
		vrpReasonTracker = new UnassignedJobReasonTracker();
		
		// Each registered constraint class gets its own code, counting up from 100 in the
		// constraint manager's order: first 100, next 101, and so on.
		int iReasonCode = 100;
		for(Constraint c : constraintManager.getConstraints())
		{
			vrpReasonTracker.put(c.getClass().getName(), iReasonCode, c.getClass().getName());
			iReasonCode ++;
		}
		vrpAlgorithm.addListener(vrpReasonTracker);
		
		LOG.info("Departure time of vehicles will be optimized");
		vrpAlgorithm.addListener(new DepartureTimeReScheduler());
				
		return this;
	}

	/**
	 * nStepsToPrint must not be zero, since the modulo below would throw ArithmeticException. Each
	 * call adds another progress listener to the same algorithm.
	 */
	public RoutePlanner optimize(int nStepsToPrint){		
		
		LOG.info("Prepare for optimization");
		
		IterationEndsListener iterationEndPrinter = new IterationEndsListener() {
		
			@Override
			public void informIterationEnds(int i, VehicleRoutingProblem vrp,
					Collection<VehicleRoutingProblemSolution> clctn) {
				
				if(i % nStepsToPrint == 0)
					LOG.info(String.format("Step %d/%d, best found:%.3f", i, maxIteration, Solutions.bestOf(clctn).getCost()));
			}
		};
		
		
		
		vrpAlgorithm.addListener(iterationEndPrinter);
		
		Collection<VehicleRoutingProblemSolution> solutions = vrpAlgorithm.searchSolutions();

		// Picks the lowest-cost solution among those the search returned.
		vrpBestSolution = Solutions.bestOf(solutions);
		
		return this;
	}
	
	public RoutePlanner printOutSolution()
	{		
		if(vrpBestSolution != null)
			SolutionPrinter.print(vrpProblem, vrpBestSolution, SolutionPrinter.Print.VERBOSE);
		
		return this;
	}
	
	/**
	 * Protected hook that builds the writer from the current best solution just before output.
	 */
	protected void _beforeOutputSolution() {
		vrpJsonWriter = new VrpJsonWriter(vrpProblem, vrpBestSolution, vrpReasonTracker, null);
	}
	
	/**
	 * With a path, writes JSON to that file and returns the path; with null or empty, writes into
	 * memory and returns the JSON text itself. A file that cannot be opened is logged and rethrown
	 * unchecked.
	 */
	public String outputSolution(String sOutput)
	{
		LOG.info("Output the best solution");		
		
		_beforeOutputSolution();
		
		// Initialize JSON output stream;		
		ByteArrayOutputStream jsonOutputBytes = new ByteArrayOutputStream();
			
		OutputStream jsonOutputStream = null;		
		
		if(sOutput != null && !sOutput.isEmpty()) 
		{
			try {				
				jsonOutputStream= new FileOutputStream(new File(sOutput));
			}
			catch(FileNotFoundException ex){
				
				LOG.error(ex.getMessage());
				throw new UncheckedIOException(ex.getMessage(), ex);
			}
		}
		else
		{			
			// The writer writes UTF-8 bytes, which are decoded as a whole below.
			jsonOutputStream = jsonOutputBytes;			
		}
		
		// The restriction flag and object are passed so the writer can use them; the object is
		// null when that constraint is off.
		vrpJsonWriter.write(jsonOutputStream, assignLowestIndexVehiclesFirst, vehicleRestrictionConstraint, vehicleRestrictionConstraintObj, maxNumJobConstraint);		
		
		if(sOutput == null || sOutput.isEmpty())
			return jsonOutputBytes.toString(StandardCharsets.UTF_8);
		
		return sOutput;	
	}
	
	/**
	 * Chains the whole pipeline in its required order: input, cost model and initial routes before
	 * buildModel, then the objective, constraints and limits before buildAlgorithm. A non-numeric
	 * t, n, maxRunningTime or maxIterationWithoutImprovement value throws NumberFormatException.
	 */
	public RoutePlanner run(CommandLine cmdLine)
	{
		this.
			readInput(cmdLine.getOptionValue("i")).
			setSolutionProcessing(cmdLine.getOptionValue("process")).
			setTransportCostMatrix(cmdLine.getOptionValue("c", "euclide")). 
			setInitialRoutes(cmdLine.getOptionValue("r")). 
			buildModel(). 
			setSolutionCostCalculator(cmdLine.getOptionValue("eqJobAssignPenMult", "0")).
			setConstraints(cmdLine.getOptionValue("s", "capacity_timeWindow")). 
			setNThreads(Integer.parseInt(cmdLine.getOptionValue("t", "1"))). 
			setAlgoConfig(cmdLine.getOptionValue("a", "algorithmConfig.xml")). 
			setMaxIteration(Integer.parseInt(cmdLine.getOptionValue("n", "500"))).
			setMaxRunningTime(Double.parseDouble(cmdLine.getOptionValue("maxRunningTime", "-1"))).
			setMaxIterationWithoutImprovement(Integer.parseInt(cmdLine.getOptionValue("maxIterationWithoutImprovement", "-1"))).
			buildAlgorithm(). 
			optimize(10). 
			outputSolution(cmdLine.getOptionValue("o"));
		
		// Verbose printing happens after the JSON has been written.
		if(cmdLine.hasOption("v"))
			printOutSolution();
	
		return this;
	}

	/**
	 * Returns the live builder shared with the reader; changes made after buildModel do not reach
	 * the built problem.
	 */
	public VehicleRoutingProblem.Builder getProblemBuilder() {
		return vrpProblemBuilder;
	}
}
