/*
 * Holds one vehicle stop parsed from a web-service response. getStopsList unwraps the success/data
 * envelope and passes each element to getStop. getStop reads the short keys one by one and
 * replaces unreadable values with fallbacks. Absent keys leave the Java defaults, 0 or null.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop {
    private long id;
    private long vehicleID;
    private long timeStamp;
    private long duration;
    private String placeName;
    private long tripPointID;
    private long tripID;
    private String vehicleName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(long vehicleID) {
        this.vehicleID = vehicleID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public long getTripID() {
        return tripID;
    }

    public void setTripID(long tripID) {
        this.tripID = tripID;
    }

    public long getTripPointID() {
        return tripPointID;
    }

    public void setTripPointID(long tripPointID) {
        this.tripPointID = tripPointID;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    /**
     * Returns an empty list, never null, when the object is null, "success" is missing or false,
     * or "data" is absent. If an element fails to parse, the stops read before it are kept and the
     * rest are dropped.
     */
    public static ArrayList<Stop> getStopsList(JSONObject jsonObject) {
        ArrayList<Stop> stopArrayList = new ArrayList<>();

        if (jsonObject != null && !jsonObject.isNull("success")) {
            try {
                if (jsonObject.getBoolean("success")) {
                    if (!jsonObject.isNull("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int length = jsonArray.length();

                        // Replaces the empty list with one presized to the array, so an empty
                        // "data" array still yields an empty list.
                        stopArrayList = new ArrayList<>(length);

                        for (int i = 0; i < length; i++) {
                            JSONObject jsonStopObject = jsonArray.getJSONObject(i);
                            Stop stop = getStop(jsonStopObject);
                            stopArrayList.add(stop);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stopArrayList;
    }

    /**
     * Each key is checked with isNull first, so a missing key leaves the default. A key that is
     * present but unreadable is logged and set to a fallback: -1 for ids, 0 for timestamp and
     * duration, and null for the place name.
     */
    private static Stop getStop(JSONObject jsonStopObject) {

        Stop stop = new Stop();

        //Get the stop id
        if (!jsonStopObject.isNull("id")) {
            try {
                stop.setId(jsonStopObject.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setId(-1);
            }
        }

        //Get the vehicleDescription
        if (!jsonStopObject.isNull("vd")) {
            try {
                stop.setVehicleName(jsonStopObject.getString("vd"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Get the vehicleID
        if (!jsonStopObject.isNull("vid") || !jsonStopObject.isNull("vi")) {
            try {
                // Tries "vid" first and then "vi", so a response with only "vi" still fills the
                // vehicle id. If neither key can be read as a number, the id becomes -1.
                stop.setVehicleID(jsonStopObject.getLong("vid"));
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    stop.setVehicleID(jsonStopObject.getLong("vi"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    stop.setVehicleID(-1);
                }
            }
        }

        //Get the timeStamp
        if (!jsonStopObject.isNull("s")) {
            try {
                // Stored as the raw long from "s"; no unit conversion is applied here.
                stop.setTimeStamp(jsonStopObject.getLong("s"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTimeStamp(0);
            }
        }

        //Get the duration
        if (!jsonStopObject.isNull("d")) {
            try {
                stop.setDuration(jsonStopObject.getLong("d"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setDuration(0);
            }
        }

        //Get the placeName
        if (!jsonStopObject.isNull("p")) {
            try {
                stop.setPlaceName(jsonStopObject.getString("p"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setPlaceName(null);
            }
        }

        //Get the stopPoint id
        if (!jsonStopObject.isNull("spi")) {
            try {
                stop.setTripPointID(jsonStopObject.getLong("spi"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTripPointID(-1);
            }
        }

        if (!jsonStopObject.isNull("sti")) {
            try {
                stop.setTripID(jsonStopObject.getLong("sti"));
            } catch (JSONException e) {
                e.printStackTrace();
                stop.setTripID(-1);
            }
        }

        return stop;
    }
}
