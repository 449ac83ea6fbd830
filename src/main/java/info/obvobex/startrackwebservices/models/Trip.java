package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an ordered list of trip points and a map of the same objects keyed by point id.
 * addNewTripPoint is the only writer and updates both structures. getTrip builds a Trip from a
 * success/data envelope, reading each element's coordinates, time, speed, heading, stop length,
 * alert count and reason.
 */
public class Trip {
    /**
     * The list keeps arrival order and duplicate ids, while the map gives lookup by id.
     */
    private ArrayList<TripPoint> tripPoints;
    private HashMap<Long, TripPoint> tripPointsHashMap;

    public Trip() {
        tripPoints = new ArrayList<>();
        tripPointsHashMap = new HashMap<>();
    }

    /**
     * Returns null unless "success" is true and "data" is present. Keys y, x, id, p, d, s and h
     * are required in each element. A missing one throws, ends the loop, and returns the trip with
     * only the points read so far.
     */
    public static Trip getTrip(JSONObject jsonObject) {
        // parse JSON output from ws
        Trip trip = null;
        try {
            if (jsonObject != null && !jsonObject.isNull("success") && jsonObject.getBoolean("success") && !jsonObject.isNull("data")) {
                trip = new Trip();

                //Get and Iterate over data
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int tripPointArrayLength = jsonArray.length();
                for (int i = 0; i < tripPointArrayLength; i++) {
                    JSONObject jsonTripPoint = jsonArray.getJSONObject(i);

                    // extract data from JSON object
                    double latitude = jsonTripPoint.getDouble("y");
                    double longitude = jsonTripPoint.getDouble("x");
                    long tripPointID = jsonTripPoint.getLong("id");
                    String placeName = jsonTripPoint.getString("p");
                    // Seconds are turned into milliseconds by appending three zeros to the text.
                    // For example, "1500" becomes 1500000 ms.
                    Date dateTime = new Date(Long.parseLong(jsonTripPoint.getString("d") + "000")); // seconds to milliseconds
                    double speed = jsonTripPoint.getDouble("s");
                    // The heading is read as an int, so any fraction is dropped before widening to
                    // double.
                    double azimuth = jsonTripPoint.getInt("h");

                    // Stays null, not 0, when "nae" is absent or null, so callers can tell a
                    // missing count from zero. The same applies to the stop time from "sd".
                    Integer numberOfAlerts = null;
                    if (!jsonTripPoint.isNull("nae")) {
                        numberOfAlerts = jsonTripPoint.getInt("nae");
                    }

                    Long StopTime = null;
                    if (!jsonTripPoint.isNull("sd")) {
                        StopTime = jsonTripPoint.getLong("sd");
                    }

                    int reasonID;
                    String reasonText;

                    // The flat "r" and "reason_label" keys default to 0 and "" when absent. A
                    // nested "reason" object, if present, overrides both values with its "id" and
                    // "label".
                    reasonID = jsonTripPoint.optInt("r");
                    reasonText = jsonTripPoint.optString("reason_label");

                    if (!jsonTripPoint.isNull("reason")) {
                        JSONObject jsonReason = jsonTripPoint.getJSONObject("reason");
                        reasonID = jsonReason.optInt("id");
                        reasonText = jsonReason.optString("label");
                    }

                    // create new trip point
                    trip.addNewTripPoint(tripPointID, latitude, longitude, placeName, dateTime, reasonID, reasonText, speed, azimuth, StopTime, numberOfAlerts);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trip;
    }

    public ArrayList<TripPoint> getTripPoints() {
        return tripPoints;
    }

    public HashMap<Long, TripPoint> getTripPointsHashMap() {
        return tripPointsHashMap;
    }

    /**
     * Adds the point to both the list and the map, so the two structures stay in step apart from
     * duplicate ids.
     */
    public void addNewTripPoint(long tripPointID, double latitude, double longitude, String placeName,
                                Date dateTime, int reason, String reasonText, double speed,
                                double azimuth, Long stopTime, Integer numberOfAlerts) {
        TripPoint tp = new TripPoint(tripPointID, latitude, longitude, placeName, dateTime,
                reason, reasonText, speed, azimuth, stopTime, numberOfAlerts);

        tripPointsHashMap.put(tripPointID, tp); // overrides item if exists
        // Appended even when the id was already present, so the list can hold more points than the
        // map.
        tripPoints.add(tp);
    }
}
