/*
 * Builds a jsprit VehicleRoutingProblem from a JSON document and can rebuild solutions against it.
 * read takes either a file path or the JSON text itself, then parse fills the caller's builder in
 * a fixed order: fleet size, address book, vehicle types, vehicles, services, shipments. Maps
 * filled along the way link later sections to earlier ones: vehicles find their type by id, jobs
 * and vehicles resolve addresses into indexed locations, and solution parsing finds vehicles,
 * services and shipments by id. Solutions therefore resolve only against what this same reader has
 * already read.
 */
package ralbenex.vrp.chinhsolver.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.driver.Driver;
import com.graphhopper.jsprit.core.problem.driver.DriverImpl;
import com.graphhopper.jsprit.core.problem.job.Break;
import com.graphhopper.jsprit.core.problem.job.Delivery;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.job.Pickup;
import com.graphhopper.jsprit.core.problem.job.Service;
import com.graphhopper.jsprit.core.problem.job.Shipment;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TimeWindow;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleImpl;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleType;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleTypeImpl;
import com.graphhopper.jsprit.core.util.Coordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralbenex.vrp.chinhsolver.util.VRPMisc;

/**
 * Keeps per-problem state in its maps; reading a second document into the same instance adds to
 * the type, location, vehicle, service and shipment maps rather than replacing them, while
 * addressMap is rebuilt.
 */
public class VrpJsonReader {

    private static final Logger LOG = LoggerFactory.getLogger(VrpJsonReader.class.getName());

    /**
     * Builder owned by the caller; every vehicle and job read here is added to it, and the static
     * getService also scans the jobs already added to it.
     */
    private final VehicleRoutingProblem.Builder vrpBuilder;

    /**
     * Vehicle types keyed by type id; readVehicles looks types up here, so types must be read
     * first, and a vehicle whose type_id is unknown is skipped.
     */
    private Map<String, VehicleType> vehicleTypeMap;

    /**
     * Locations actually used by vehicles or jobs, keyed by id; insertion order defines each
     * location's index, so the first location resolved gets index 0.
     */
    private Map<String, Location> locationMap;

    /**
     * Address book from the addresses section, rebuilt on every readAddresses call; its entries
     * carry no index until getLocation copies them into locationMap.
     */
    private Map<String, Location> addressMap;

    /**
     * Vehicles added by readVehicles, keyed by id; solution routes and their breaks resolve their
     * vehicle here.
     */
    private Map<String, Vehicle> vehicleMap;

    /**
     * Services, including pickups and deliveries, keyed by job id; together with shipmentMap this
     * is where parseSolution resolves activity job ids, services first.
     */
    private Map<String, Service> serviceMap;

    private Map<String, Shipment> shipmentMap;

    /**
     * Root of the last document passed to read; readSolution(String) searches its solutions entry,
     * so read must run first.
     */
    JsonNode root;

    /**
     * When true, each job time window's end is moved earlier by that job's service duration, e.g.
     * end 100 with duration 30 becomes 70; it must be set before read because it is applied while
     * jobs are parsed.
     */
    private boolean substractDueTimeByServiceDuration = false;

    public void setSubstractDueTimeByServiceDuration(boolean substractDueTimeByDuration) {
        this.substractDueTimeByServiceDuration = substractDueTimeByDuration;
    }

    public VrpJsonReader(VehicleRoutingProblem.Builder vrpBuilder) {
        this.vrpBuilder = vrpBuilder;
        this.vehicleTypeMap = new LinkedHashMap<>();
        this.locationMap = new LinkedHashMap<>();
        this.vehicleMap = new LinkedHashMap<>();
        this.serviceMap = new LinkedHashMap<>();
        this.shipmentMap = new LinkedHashMap<>();
    }

    public Map<String, Location> getLocationMap() {
        return this.locationMap;
    }

    /**
     * A missing node yields -1, which callers treat as unset; non-numeric values are passed as
     * text to VRPMisc.convertDateStrToEpoch, and numbers are used as they stand.
     */
    static double parseTime(JsonNode n) {
        if (n.isMissingNode()) {
            return -1;
        } else if (!n.isNumber()) {
            return VRPMisc.convertDateStrToEpoch(n.asText());
        } else {
            return n.asDouble();
        }
    }

    /**
     * Turns a start/end pair into one window, clamping a missing or negative start to 0 and a
     * missing or negative end to Double.MAX_VALUE. Example: start missing, end 100, duration 30,
     * subtraction on gives start 0 and end 70, so the window is [0, 70].
     */
    static TimeWindow parseTimeWindow(JsonNode start_time, JsonNode end_time,
                                      double serviceDuration,
                                      boolean bSubtractDueTimeByServiceDuration) {
        double d_start = parseTime(start_time);
        double d_end = parseTime(end_time);
        if (d_start < 0) {
            d_start = 0.;
        }
        if (d_end < 0) {
            d_end = Double.MAX_VALUE;
        }
        // The subtraction happens after clamping, so a missing end stays open-ended and an end
        // below the duration leaves an empty window.
        if (bSubtractDueTimeByServiceDuration) {
            d_end -= serviceDuration;
        }

        // Start is already at least 0 here, so the test rests on the end; null marks an unusable
        // window, which parseTimeWindows drops instead of passing to a builder.
        if (d_start >= 0 && d_end >= 0 && d_end >= d_start) {
            return TimeWindow.newInstance(d_start, d_end);
        }
        return null;
    }

    /**
     * Reads a window object with start and end keys, either of which may be absent.
     */
    private static TimeWindow parseTimeWindow(JsonNode twNode,
                                              double serviceDuration,
                                              boolean bSubtractDueTimeByServiceDuration) {
        JsonNode start_tw_node = twNode.path("start");
        JsonNode end_tw_node = twNode.path("end");
        return parseTimeWindow(start_tw_node, end_tw_node, serviceDuration, bSubtractDueTimeByServiceDuration);
    }

    /**
     * Accepts a single window object or an array of them and returns only the windows that parsed
     * to non-null; a null node, meaning neither accepted key was present, gives an empty list, so
     * no window is added to the job.
     */
    private static List<TimeWindow> parseTimeWindows(JsonNode twNode,
                                                     double serviceDuration,
                                                     boolean bSubtractDueTimeByServiceDuration) {
        List<TimeWindow> twList = new ArrayList<>();
        // no time window given
        if (twNode == null) {
            return twList;
        }

        TimeWindow tw;
        if (twNode.isArray()) {
            for (JsonNode n: twNode) {
                tw = parseTimeWindow(n, serviceDuration, bSubtractDueTimeByServiceDuration);
                if (tw != null) {
                    twList.add(tw);
                }
            }
        } else {
            tw = parseTimeWindow(twNode, serviceDuration, bSubtractDueTimeByServiceDuration);
            if (tw != null) {
                twList.add(tw);
            }
        }

        return twList;
    }



    /**
     * Missing or non-numeric durations count as 0, which for a vehicle also means no break is
     * attached.
     */
    private static double parseDuration(JsonNode n) {
        if (n.isMissingNode() || !n.isNumber()) {
            return 0.;
        }
        return n.asDouble();
    }

    /**
     * Returns the node for the first key present, in the given order, so the first spelling wins
     * when both appear; null when none is present, which parseTimeWindows turns into no windows.
     */
    private static JsonNode getJSonNode(JsonNode parentNode, String... keys) {
        JsonNode n;
        for (String key: keys) {
            n = parentNode.path(key);
            if (!n.isMissingNode()) {
                return n;
            }
        }
        return null;
    }

    /**
     * The argument is treated as a file path when such a file exists and otherwise as JSON text; a
     * read or parse failure ends the process with exit code 1 rather than throwing to the caller.
     */
    public void read(String json) {
        File jsonFile = new File(json);
        if (jsonFile.exists()) {
            LOG.info("Build tree and get root from file");
            root = buildTree_and_getRoot_fromFile(jsonFile);
        }
        else {
            root = buildTree_and_getRoot_fromContent(json);
        }

        parse(root);
    }

    public JsonNode getRoot() {
        return root;
    }

    /**
     * Addresses must be loaded before anything calls getLocation, and vehicle types before
     * vehicles; services are read before shipments, which sets the order jobs are added to the
     * builder.
     */
    private void parse(JsonNode root) {
        LOG.info("Parse addresses");
        setFleetSize(root);
        readAddresses(root);

        LOG.info("Add Vehicle Types");
        readVehicleTypes(root);
        LOG.info("Add Vehicles");
        readVehicles(root);
        LOG.info("Finish Adding Vehicles");
        LOG.debug(vrpBuilder.getAddedVehicles().size() + " vehicles added, " + vrpBuilder.getAddedVehicleTypes().size() + " types added");

        LOG.info("Add Services & Shipments");
        readServices(root);
        readShipments(root);

        LOG.debug(vrpBuilder.getAddedJobs().size() + " jobs added");

    }

    private  JsonNode buildTree_and_getRoot_fromContent(String jsonContent) {
        JsonNode node = null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            node = objectMapper.readTree(jsonContent);

        } catch (IOException e) {
            // Failures print the stack trace and exit, so callers never see a null root from a
            // parse error.
            e.printStackTrace();
            System.exit(1);
        }

        return  node;
    }


    /**
     * Lines are joined without separators, which JSON tolerates because line breaks only separate
     * tokens and cannot occur raw inside strings.
     */
    private JsonNode buildTree_and_getRoot_fromFile(File jsonFile) {

        JsonNode node = null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();

            String jsonContent = "";
            LOG.info("Read JSON file " + jsonFile);
            BufferedReader reader = new BufferedReader(new FileReader(jsonFile));

            String line;
            while ( (line = reader.readLine() ) != null) {
                jsonContent += line;
            }

            reader.close();
            node = objectMapper.readTree(jsonContent);

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        return  node;
    }


    /**
     * An address without an id aborts the whole read with IllegalStateException, while an empty id
     * is skipped; an address lacking lon or lat is still stored, only without a coordinate.
     */
    private void readAddresses(JsonNode root) {

        addressMap = new LinkedHashMap<>();
        JsonNode addressesNode = root.path("addresses");


        for (JsonNode addressNode: addressesNode) {
            JsonNode id_node = addressNode.path("id");
            if (id_node.isMissingNode()) {
                throw new IllegalStateException("address id missing");
            }

            String sId = id_node.asText();
            if (sId == null || sId.isEmpty())
                continue;

            Location.Builder locBuilder = Location.Builder.newInstance().setId(sId);

            JsonNode lonNode = addressNode.path("lon");
            JsonNode latNode = addressNode.path("lat");

            if (lonNode.isMissingNode() || latNode.isMissingNode()) {
                LOG.info("Coordinate of addressses " + id_node.asText() + " are missing");
            } else {
                locBuilder.setCoordinate(Coordinate.newInstance(lonNode.asDouble(), latNode.asDouble())).build();
            }


            Location loc = locBuilder.build();
            addressMap.put(loc.getId(), loc);

        }
    }

    /**
     * Resolves an address object by its id, preferring an already indexed location over the
     * address book, and returns null when the id is missing or unknown. A non-null result is
     * always the instance stored in locationMap: with ids A, B, A the indices are 0 and 1, and the
     * second A reuses index 0.
     */
    private Location getLocation(JsonNode addressNode) {

        JsonNode addressIdNode = addressNode.path("id");
        Location loc = null;
        if (!addressIdNode.isMissingNode()) {
            String id = addressIdNode.asText();

            if (locationMap.containsKey(id)) {
                loc = locationMap.get(id);
            } else if (addressMap.containsKey(id)) {
                loc = addressMap.get(id);
            } else {
                LOG.trace("Not found " + id + " in address book");
            }
        }

        if (loc != null) {

            JsonNode lonNode = addressIdNode.path("lon");
            JsonNode latNode = addressIdNode.path("lat");
            if (!lonNode.isMissingNode() && !latNode.isMissingNode()) {
                loc = Location.newInstance(lonNode.asDouble(), latNode.asDouble());
            }
        }

        if (loc != null) {

            if (locationMap.containsKey(loc.getId())) {
                loc = locationMap.get(loc.getId());
            } else {
                // Copies id and coordinate and adds the index, so address book entries themselves
                // stay unindexed.
                loc = Location.Builder.newInstance().setId(loc.getId()).setIndex(locationMap.size()).setCoordinate(loc.getCoordinate()).build();
                locationMap.put(loc.getId(), loc);
            }
        }

        return loc;
    }

    /**
     * A shipment is added only when both its pickup and delivery addresses resolve; a missing id
     * throws and an empty id is skipped. Pickup and delivery durations and windows are read
     * independently, and the raw JSON node is kept as user data.
     */
    private void readShipments(JsonNode root) {

        JsonNode shipments = root.path("shipments");

        for (JsonNode shipmentNode: shipments) {
            JsonNode id_node = shipmentNode.path("id");
            if (id_node.isMissingNode()) {
                throw new IllegalStateException("shipment-id is missing");
            }
            String sId = id_node.asText();
            if (sId == null || sId.isEmpty())
                continue;
            Shipment.Builder shipmentBuilder = Shipment.Builder.newInstance(sId);

            JsonNode nameNode = shipmentNode.path("name");
            if (!nameNode.isMissingNode()) {
                shipmentBuilder.setName(nameNode.asText());
            }

            Location pickup_loc = getLocation(shipmentNode.path("pickup_address"));
            if (pickup_loc == null) {
                LOG.warn("Ignore Shipment {}: has no pickup location", sId);
                continue;
            }
            shipmentBuilder.setPickupLocation(pickup_loc);


            double pickup_duration  =parseDuration(shipmentNode.path("pickup_duration"));
            shipmentBuilder.setPickupServiceTime(pickup_duration);

            JsonNode pickupTWNode = getJSonNode(shipmentNode, "pickup_time_windows", "pickup_time_window");
            List<TimeWindow> pickupTWList = parseTimeWindows(pickupTWNode, pickup_duration, substractDueTimeByServiceDuration);
            for(TimeWindow tw: pickupTWList) {
                try {
                    // Windows the builder rejects with IllegalArgumentException are logged and
                    // dropped one at a time, so the remaining windows still apply.
                    shipmentBuilder.addPickupTimeWindow(tw);
                }  catch (IllegalArgumentException ex) {
                    LOG.warn("Shipment " + sId + ": " + ex.getMessage() + ". Ignored this timewindow");
                }
            }

            JsonNode sizeNode = shipmentNode.path("size");

            // Each array entry becomes the next size dimension, so size [3, 1] sets dimension 0 to
            // 3 and dimension 1 to 1; entries that asInt cannot convert become 0.
            int size_index = 0;
            for (JsonNode sizeValNode: sizeNode) {
                int size_value = sizeValNode.asInt();
                shipmentBuilder.addSizeDimension(size_index, size_value);
                size_index += 1;
            }


            Location delivery_loc = getLocation(shipmentNode.path("delivery_address"));
            if (delivery_loc == null) {
                LOG.info("Ignore shipment " + sId + ": has no delivery location");
                continue;
            }
            shipmentBuilder.setDeliveryLocation(delivery_loc);

            double delivery_duration  =parseDuration(shipmentNode.path("delivery_duration"));
            shipmentBuilder.setDeliveryServiceTime(delivery_duration);

            JsonNode deliveryTWsNode = getJSonNode(shipmentNode, "delivery_time_windows", "delivery_time_window");
            List<TimeWindow> deliveryTWList = parseTimeWindows(deliveryTWsNode, delivery_duration, substractDueTimeByServiceDuration);
            for(TimeWindow tw: deliveryTWList) {
                try {
                    shipmentBuilder.addDeliveryTimeWindow(tw);
                }  catch (IllegalArgumentException ex) {
                    LOG.warn("Shipment " + sId + ": " + ex.getMessage() + ". Ignored this timewindow");
                }
            }

            JsonNode reqSkills = shipmentNode.path("required_skills");
            for (JsonNode skillNode: reqSkills) {
                shipmentBuilder.addRequiredSkill(skillNode.asText());
            }
            JsonNode priorityNode = shipmentNode.path("priority");
            if (!priorityNode.isMissingNode()) {
                int value  =priorityNode.asInt();
                // Priorities outside 1 to 10 are ignored without a log, leaving the builder's
                // default.
                if (value >= 1 && value <= 10) {
                    shipmentBuilder.setPriority(value);
                }
            }
            shipmentBuilder.setUserData(shipmentNode);

            Shipment s = shipmentBuilder.build();
            shipmentMap.put(s.getId(), s);
            vrpBuilder.addJob(s);
        }
    }

    private void readServices(JsonNode root) {
        JsonNode services = root.path("services");


        // Unlike shipments, a service without an id is skipped rather than failing. The type key
        // picks the builder: absent or service gives a plain Service, pickup and delivery give
        // those subclasses, and any other value skips the job, as does an address that does not
        // resolve.
        for (JsonNode serviceNode : services) {

            JsonNode typeNode = serviceNode.path("type");
            Service.Builder serviceBuilder;
            String sId;
            JsonNode id_node = serviceNode.path("id");
            if (id_node.isMissingNode())
                continue;
            sId = id_node.asText();
            if (sId == null || sId.isEmpty()) {
                continue;
            }
            if (typeNode.isMissingNode()) {
                serviceBuilder = Service.Builder.newInstance(sId);
            } else {
                if (typeNode.asText().equals("service"))
                    serviceBuilder = Service.Builder.newInstance(sId);
                else if (typeNode.asText().equals("pickup")) {
                    serviceBuilder = Pickup.Builder.newInstance(sId);
                } else if (typeNode.asText().equals("delivery")) {
                   serviceBuilder = Delivery.Builder.newInstance(sId);
                }
                else {
                    LOG.warn("Ignore service " + sId + "type of service (" + typeNode.asText() + ") is not supported");
                    continue;
                }
            }
            Location address_loc = getLocation(serviceNode.path("address"));
            if (address_loc == null) {
                LOG.warn("Ignore service " + sId + ": address is missing");
                continue;
            }
            serviceBuilder.setLocation(address_loc);

            JsonNode nameNode = serviceNode.path("name");
            if (!nameNode.isMissingNode()) {
                serviceBuilder.setName(nameNode.asText());
            }

            double service_duration = parseDuration(serviceNode.path("service_duration"));

            serviceBuilder.setServiceTime(service_duration);
            // Key order here is the reverse of shipments: time_window is tried before
            // time_windows.
            JsonNode twNode = getJSonNode(serviceNode, "time_window", "time_windows");
            List<TimeWindow> serviceTWList = parseTimeWindows(twNode, service_duration, substractDueTimeByServiceDuration);
            for(TimeWindow tw: serviceTWList) {
                try {
                    serviceBuilder.addTimeWindow(tw);
                }  catch (IllegalArgumentException ex) {
                    LOG.warn("Service " + sId + ": " + ex.getMessage() + ". Ignored this timewindow");
                }
            }

            JsonNode sizeNode = serviceNode.path("size");

            int size_index = 0;
            for (JsonNode sizeValNode: sizeNode) {
                int size_value = sizeValNode.asInt();
                serviceBuilder.addSizeDimension(size_index, size_value);
                size_index += 1;
            }


            JsonNode reqSkillsNode = serviceNode.path("required_skills");
            for (JsonNode skillNode: reqSkillsNode) {
                serviceBuilder.addRequiredSkill(skillNode.asText());
            }

            JsonNode priorityNode = serviceNode.path("priority");
            if (!priorityNode.isMissingNode()) {
                int value  =priorityNode.asInt();
                if (value >= 1 && value <= 10) {
                    serviceBuilder.setPriority(value);
                }
            }

            serviceBuilder.setUserData(serviceNode);
            Service s = serviceBuilder.build();
            serviceMap.put(s.getId(), s);
            vrpBuilder.addJob(s);
        }
    }

    /**
     * Vehicles are skipped, never failed, when the id is missing or empty, the type_id is unknown,
     * or the start address does not resolve.
     */
    private void readVehicles(JsonNode root) {

        JsonNode vehicles = root.path("vehicles");

        for (JsonNode vehicleNode: vehicles) {

            JsonNode id_node = vehicleNode.path("id");
            if (id_node.isMissingNode()) {
                LOG.warn("Vehicle id missing");
                continue;
            }
            String sId = id_node.asText();
            if (sId == null || sId.isEmpty())
                continue;

            VehicleImpl.Builder vehicleBuilder = VehicleImpl.Builder.newInstance(sId);

            VehicleType type = vehicleTypeMap.get(vehicleNode.path("type_id").asText());
            if (type == null) {
                continue;
            }
            vehicleBuilder.setType(type);

            JsonNode earliestStartNode = vehicleNode.path("earliest_start");
            if (!earliestStartNode.isMissingNode()) {
                double d = parseTime(earliestStartNode);
                // Only positive times are applied, so 0, the -1 from parseTime or any negative
                // value leaves the builder's default.
                if (d > 0.) {
                    vehicleBuilder.setEarliestStart(d);
                }
            }

            JsonNode latestEndNode = vehicleNode.path("latest_end");
            if (!latestEndNode.isMissingNode()) {
                double d = parseTime(latestEndNode);
                if (d > 0.) {
                    vehicleBuilder.setLatestArrival(d);
                }
            }

            Location start_address_loc = getLocation(vehicleNode.path("start_address"));
            if (start_address_loc == null) {
                LOG.warn("Ignore vehicle " + sId + ": incorrect or missing start location");
                continue;
            }
            vehicleBuilder.setStartLocation(start_address_loc);

            JsonNode returnToDepotNode = vehicleNode.path("return_to_depot");
            boolean bReturnToDepot = false;
            // Accepts a JSON boolean or a string; Boolean.parseBoolean makes any string other than
            // a case-insensitive true count as false.
            if (!returnToDepotNode.isMissingNode()) {
                if (returnToDepotNode.isBoolean()) {
                    bReturnToDepot = returnToDepotNode.asBoolean();
                } else {
                    bReturnToDepot = Boolean.parseBoolean(returnToDepotNode.asText());
                }
            }

            // An end address is read only when the vehicle returns to depot; if it does not
            // resolve, no end location is set on the builder.
            if (bReturnToDepot) {
                Location end_address_loc = getLocation(vehicleNode.path("end_address"));
                if (end_address_loc != null) {
                    vehicleBuilder.setEndLocation(end_address_loc);
                }
            }
            vehicleBuilder.setReturnToDepot(bReturnToDepot);

            JsonNode skillsNode = vehicleNode.path("skills");
            for (JsonNode skillNode: skillsNode) {
                String skill = skillNode.asText();
                vehicleBuilder.addSkill(skill);
            }

            JsonNode breakTWNode = vehicleNode.path("break_time_windows");
            if (!breakTWNode.isMissingNode()) {
                double breakDuration = parseDuration(vehicleNode.path("break_duration"));

                // Break windows are read without subtraction, only the first valid window is used,
                // and a break is attached only when its duration is positive.
                List<TimeWindow> breakTWList = parseTimeWindows(breakTWNode, 0., false);

                if (breakTWList != null && breakTWList.size() > 0 && breakDuration > 0) {
                    Break lunchBreak = Break.Builder.newInstance("Lunch_" + sId).setTimeWindow(breakTWList.get(0)).setServiceTime(breakDuration).build();
                    vehicleBuilder.setBreak(lunchBreak);
                }
            }

            vehicleBuilder.setUserData(vehicleNode);
            VehicleImpl v = vehicleBuilder.build();
            vrpBuilder.addVehicle(v);
            vehicleMap.put(v.getId(), v);
        }
    }

    /**
     * Cost keys absent from the JSON default to 0 through asDouble(0.), and capacity entries
     * become dimensions by position, as with job sizes.
     */
    private void readVehicleTypes(JsonNode root) {

        JsonNode types = root.path("vehicle_types");

        for (JsonNode typeNode: types) {

            JsonNode id_node = typeNode.path("id");
            if (id_node.isMissingNode()) {
                LOG.warn("Vehicle Type id missing");
                continue;
            }
            String sId = id_node.asText();
            if (sId == null || sId.isEmpty()) {
                LOG.warn("Vehicle Type id missing");
                continue;
            }

            VehicleTypeImpl.Builder typeBuilder = VehicleTypeImpl.Builder.newInstance(sId);

            typeBuilder.setFixedCost(typeNode.path("fixed_costs").asDouble(0.));
            typeBuilder.setCostPerDistance(typeNode.path("distance_dependent_costs").asDouble(0.));
            typeBuilder.setCostPerTransportTime(typeNode.path("time_dependent_costs").asDouble(0.));
            typeBuilder.setCostPerWaitingTime(typeNode.path("waiting_time_dependent_costs").asDouble(0.));

            JsonNode capacity = typeNode.path("capacity");


            Iterator<JsonNode> capacity_dimension_iterator = capacity.iterator();
            int capacity_index = 0;
            while (capacity_dimension_iterator.hasNext()) {
                JsonNode capacity_value = capacity_dimension_iterator.next();
                int capacity_val = capacity_value.asInt();
                typeBuilder.addCapacityDimension(capacity_index, capacity_val);
                capacity_index++;
            }

            typeBuilder.setUserData(typeNode);
            VehicleTypeImpl type = typeBuilder.build();
            vehicleTypeMap.put(type.getTypeId(), type);
        }
    }

    /**
     * Only the exact text INFINITE selects an infinite fleet; anything else, including a missing
     * key whose asText is empty, gives FINITE.
     */
    private void setFleetSize(JsonNode root) {
        String fleetsize = root.path("fleet_size").asText();
        if (fleetsize.equals("INFINITE")) {
            LOG.debug("Fleetsize = INFINITE");
            vrpBuilder.setFleetSize(VehicleRoutingProblem.FleetSize.INFINITE);
        }
        else {
            LOG.debug("Fleetsize = FINITE");
            vrpBuilder.setFleetSize(VehicleRoutingProblem.FleetSize.FINITE);
        }
    }

    /**
     * Parses a solution object from its own file, but still resolves vehicles and jobs against the
     * maps filled by an earlier read.
     */
    public VehicleRoutingProblemSolution readSolution(File fileSolution) {
       return parseSolution(buildTree_and_getRoot_fromFile(fileSolution));
    }

    /**
     * Searches the solutions entry of the document read earlier, which may be an array or a single
     * object; a null id picks the first solution, and null is returned when nothing matches.
     */
    public VehicleRoutingProblemSolution readSolution(String solutionId) {
        JsonNode solutionsArrayNode = root.path("solutions");
        if (solutionsArrayNode.isMissingNode())
            return null;
        if (solutionsArrayNode.isArray()) {
            for (JsonNode sNode: solutionsArrayNode) {
                if (solutionId == null)
                    return parseSolution(sNode);
                JsonNode idNode = sNode.path("id");
                if (!idNode.isMissingNode() && idNode.asText().contentEquals(solutionId)) {
                    return  parseSolution(sNode);
                }
            }
        } else {
            JsonNode sNode = solutionsArrayNode;
            if (solutionId == null) {
                return parseSolution(sNode);
            }
            JsonNode idNode = sNode.path("id");
            if (!idNode.isMissingNode() && idNode.asText().contentEquals(solutionId)) {
                return  parseSolution(sNode);
            }
        }
        return null;
    }

    /**
     * Scans the jobs already added to the builder in insertion order and casts the first one whose
     * id matches to Service.
     */
    private static Service getService(String serviceId, VehicleRoutingProblem.Builder vrpBuilder) {

        for (Job j : vrpBuilder.getAddedJobs()) {
            if (j.getId().equals(serviceId))
                return (Service) j;
        }
        return null;
    }

    /**
     * Rebuilds routes from a solution node, with cost defaulting to -1 when absent. A route is
     * skipped when its vehicle_id is missing or not in vehicleMap, or when start_time or end_time
     * is missing; end_time is only checked for presence.
     */
    private VehicleRoutingProblemSolution parseSolution(JsonNode solutionNode) {
        double cost = solutionNode.path("costs").asDouble(-1.);

        JsonNode routesNode = solutionNode.path("routes");
        List<VehicleRoute> routes = new ArrayList<>();
        for (JsonNode routeNode: routesNode) {
            JsonNode vehicleNode = routeNode.path("vehicle_id");
            if (vehicleNode.isMissingNode()) {
                LOG.warn("Vehicle node is missing");
                continue;
            }
            Driver driver = DriverImpl.noDriver();
            String vehicleId = vehicleNode.asText();
            Vehicle vehicle = getVehicle(vehicleId);
            if (vehicle == null) {
                LOG.warn("Vehicle is missing in problem");
                continue;
            }

            JsonNode startNode = routeNode.path("start_time");
            if (startNode.isMissingNode()) {
                LOG.warn("route start-time is missing.");
                continue;
            }
            double departureTime = parseTime(startNode);


            JsonNode endNode = routeNode.path("end_time");
            if (endNode.isMissingNode()) {
                LOG.warn("route end-time is missing.");
                continue;
            }

            // [type=start, id=start, endTime=0.00] <-- thes activities are added implicitely

            VehicleRoute.Builder routeBuilder = VehicleRoute.Builder.newInstance(vehicle, driver);
            // Only the departure time is taken from the route; no per-activity times from the act
            // entries are read.
            routeBuilder.setDepartureTime(departureTime);

            JsonNode actsNode = routeNode.path("act");
            for (JsonNode actNode: actsNode) {
                JsonNode typeNode = actNode.path("type");
                if (typeNode.isMissingNode()) {
                    LOG.warn("act[@type] is missing.");
                    continue;
                }
                String type = typeNode.asText();
                // A break activity reuses the break defined on this route's vehicle.
                if (type.contentEquals("break")) {
                    Break currentbreak = getBreak(vehicleId);
                    routeBuilder.addBreak(currentbreak);
                    continue;
                }
                String jobId = actNode.path("job_id").asText();
                if (jobId == null) {
                    LOG.info("act[@job_id] is missing");
                    continue;
                }
                // Services are looked up before shipments, so an id present in both maps is taken
                // as a service whatever the activity type says.
                Service service= getService(jobId);
                if (service != null) {
                    routeBuilder.addService(service);
                    continue;
                }
                Shipment shipment = getShipment(jobId);
                if (shipment == null) {
                    LOG.warn("Job with id " + jobId + " does not exist.");
                    continue;
                }
                // Both spellings are accepted for each shipment end; any other type is logged and
                // the activity is dropped.
                if (type.contentEquals("pickup") || type.contentEquals("pickupShipment")) {
                    routeBuilder.addPickup(shipment);
                }
                else if (type.contentEquals("delivery") || type.contentEquals("deliverShipment")) {
                    routeBuilder.addDelivery(shipment);
                }
                else {
                    LOG.warn("type " + type + " is not supported. Use 'pickupShipment' or 'deliverShipment' here");
                }

            }

            routes.add(routeBuilder.build());
        }

        VehicleRoutingProblemSolution solution = new VehicleRoutingProblemSolution(routes, cost);

        // Unassigned job ids resolve against services first, then shipments; unknown ids are
        // logged and left out of the solution.
        JsonNode unassignedJobNode = solutionNode.path("unassigned_jobs");
        for (JsonNode jNode: unassignedJobNode) {
            String jobId = jNode.asText();
            Job job = getService(jobId);
            if (job == null) {
                job = getShipment(jobId);
            }
            if (job == null) {
                LOG.warn("cannot find unassignedJob with id " + jobId);
            } else {
                solution.getUnassignedJobs().add(job);
            }


        }

        return solution;
    }

    private Vehicle getVehicle(String vehicleId) {
        return vehicleMap.get(vehicleId);
    }

    /**
     * Callers must pass an id present in vehicleMap; parseSolution does so because it skips routes
     * whose vehicle is unknown.
     */
    private Break getBreak(String vehicleId) {
        return vehicleMap.get(vehicleId).getBreak();
    }

    private Shipment getShipment(String shipmentId) {
        return shipmentMap.get(shipmentId);
    }

    private Service getService(String serviceId) {
        return serviceMap.get(serviceId);

    }

}
