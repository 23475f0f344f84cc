/*
 * Turns an address-keyed map of locations into a jsprit transport cost matrix, taking the numbers
 * either from a comma-separated file or from a JSON matrix service; source holds the file path or
 * the service URL. Both readers size the builder by the map and pass false for symmetry, so each
 * direction of a pair is set on its own. Both address cells by the locations' indices. A caller
 * picks the method that matches what source holds, and neither keeps state between calls.
 */
package ralbenex.vrp.chinhsolver.distancematrix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.cost.VehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.util.FastVehicleRoutingTransportCostsMatrix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an index-based cost matrix over the problem's locations (keyed by address id, indexed
 * 0..n-1 by VrpJsonReader), from a file or from a matrix web service. Distances are in metres and
 * times in seconds.
 */
public class DistanceMatrixBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(DistanceMatrixBuilder.class.getName());

    private final Map<String, Location> locationMap;

    private final String source;

    public DistanceMatrixBuilder(Map<String, Location> locationMap, String source) {
        this.locationMap = locationMap;
        this.source = source;
    }

    /**
     * Reads one line per directed pair, "from_id,to_id,distance,time". Lines that name an address
     * the problem does not use are skipped.
     */
    public VehicleRoutingTransportCosts readMatrixFromFile() {
        FastVehicleRoutingTransportCostsMatrix.Builder matrixBuilder =
            FastVehicleRoutingTransportCostsMatrix.Builder.newInstance(locationMap.size(), false);
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                // Lines with fewer than four fields, blank lines included, are skipped without a
                // trace message, and any fields after the fourth are ignored.
                if (fields.length < 4) continue;
                Location from = locationMap.get(fields[0].trim());
                Location to = locationMap.get(fields[1].trim());
                if (from == null || to == null) {
                    LOG.trace("Skip matrix line " + line);
                    continue;
                }
                // The third field is the distance and the fourth the time, which the builder takes
                // in the opposite order: the line "d,a1,500,50" sets 50 s and 500 m from d's index
                // to a1's index.
                matrixBuilder.addTransportTimeAndDistance(from.getIndex(), to.getIndex(),
                    Double.parseDouble(fields[3].trim()), Double.parseDouble(fields[2].trim()));
            }
        } catch (IOException e) {
            // Any read failure, a missing file included, is rethrown unchecked, so the method
            // declares no checked exception.
            throw new UncheckedIOException("Cannot read distance matrix " + source, e);
        }
        return matrixBuilder.build();
    }

    /**
     * POSTs the locations' [lon, lat] in index order and reads the answer's "distances" and
     * "times" arrays, row = from and column = to.
     */
    public VehicleRoutingTransportCosts queryMatrixFromWebService() {
        // The map keeps its locations in the order of their indices 0..n-1.
        List<Location> locations = new ArrayList<>(locationMap.values());

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode request = mapper.createObjectNode();
        ArrayNode points = request.putArray("points");
        for (Location loc : locations) {
            // Each point is the coordinate's x then y, so every location needs a coordinate on
            // this path.
            points.addArray().add(loc.getCoordinate().getX()).add(loc.getCoordinate().getY());
        }
        request.putArray("out_arrays").add("distances").add("times");

        JsonNode answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                mapper.writeValue(out, request);
            }
            // Any status other than 200 ends the call before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Matrix service " + source + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                answer = mapper.readTree(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot query distance matrix from " + source, e);
        }

        FastVehicleRoutingTransportCostsMatrix.Builder matrixBuilder =
            FastVehicleRoutingTransportCostsMatrix.Builder.newInstance(locations.size(), false);
        JsonNode distances = answer.path("distances");
        JsonNode times = answer.path("times");
        for (int i = 0; i < locations.size(); i++) {
            for (int j = 0; j < locations.size(); j++) {
                // Rows and columns follow the order of the points sent, so cell [i][j] is the trip
                // from index i to index j. A missing row or cell reads as 0, because Jackson's
                // path gives a missing node whose asDouble is 0.
                matrixBuilder.addTransportTimeAndDistance(i, j, times.path(i).path(j).asDouble(), distances.path(i).path(j).asDouble());
            }
        }
        return matrixBuilder.build();
    }
}
