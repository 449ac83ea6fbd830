/*
 * Holds account settings sent by the server and converts them to and from JSON. getPreferences
 * reads a JSONObject section by section, each with its own error handling, so a malformed section
 * leaves its field at the default while the others still load. fromJson wraps it and falls back to
 * a default object on null or unparsable text. toJsonString writes the fields back under the same
 * top-level keys that getPreferences reads. Fields are public and mutable, and the getters return
 * the live collections.
 */
package info.obvobex.startrackwebservices.models;

import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;
import androidx.collection.SparseArrayCompat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

	/**
	 * Event names keyed by event type code, filled from the "evn" object.
	 */
	public SparseArray<String> customEvents = new SparseArray<>();

	@SerializedName("mvo")
	public boolean modifyVehicleOdometer = false;

	@SerializedName("mvd")
	public boolean modifyVehicleDescription = false;
	// if sms sending is enabled
	@SerializedName("enableSmsSending")
	public boolean enableSmsSending = false;
	@SerializedName("fu")
	public String fuelUnits;
	/**
	 * Filled from "modo"; an entry whose text is not a number stays null in the array.
	 */
	public Long milesOdometerIDs[] = new Long[0];
	public SparseArrayCompat<String> rules = new SparseArrayCompat<>();
	/**
	 * Driver names keyed by driver id, from "drvs".
	 */
	public LongSparseArray<String> driversList = new LongSparseArray<>();
	@SerializedName("uid")
	public long userID = 0l;
	@SerializedName("cid")
	public long clientId = 0l;
	@SerializedName("un")
	public String userName = "";
	@SerializedName("ufn")
	public String userFullName = "";
	// True if the user is allowed to access geofence groups
	public boolean geofenceGroupsPermission = true;
	// If the server supports geofence groups functionality
	public boolean supportsGeofenceGroups = false;
	// Geofence groups sent by the server, as a list and keyed by id
	public ArrayList<GeofenceGroup> geofenceGroups = new ArrayList<>();
	/**
	 * Holds the same groups as geofenceGroups, keyed by id; getPreferences fills both together,
	 * but toJsonString writes only the list.
	 */
	public LongSparseArray<GeofenceGroup> geofenceGroupsMap = new LongSparseArray<>();
	// Fleets with their name and color
	public List<Fleet> fleets = new ArrayList<>();

	public static Preferences getPreferences(JSONObject json) {
		Preferences preferences = new Preferences();

		// Each optBoolean falls back to false when its key is missing.
		preferences.modifyVehicleOdometer = json.optBoolean("mvo", false);
		preferences.modifyVehicleDescription = json.optBoolean("mvd", false);
		preferences.enableSmsSending = json.optBoolean("enableSmsSending", false);

		// isNull is also true for a missing key, so the default of true stays unless a value is
		// sent; a value that can't be read as a boolean is ignored the same way.
		if (!json.isNull("rpg")) {
			try {
				preferences.geofenceGroupsPermission = json.getBoolean("rpg");
			} catch (Exception ignored) {
				// is bad, means field is not of type bool
			}
		}

		// A parsed object never has null units; "n/a" is used when the key is missing.
		preferences.fuelUnits = json.optString("fu", "n/a");

		// events names
		if (!json.isNull("evn")) {
			try {
				JSONObject events = json.getJSONObject("evn");

				// Each key must read as an int; the first key that doesn't throws, which ends the
				// loop and keeps the events read so far.
				JSONArray names = events.names();

				for (int i = 0; i < events.length(); i++) {
					int eventType = names.getInt(i);
					String eventName = events.getString(String.valueOf(eventType));
					preferences.customEvents.append(eventType, eventName);
					Log.d("EVN", "Event " + i + ": " + eventType + " - " + eventName);
				}

				Log.d("EVN", "Events: " + preferences.getCustomEvents().toString());
				Log.d("EVN", "Test(15): " + preferences.getCustomEventName(15));
			} catch (Exception ignored) {
			}
		}

        // for odometer events
        if (!json.isNull("modo")) {
            try {
                JSONArray jeventIDs = json.getJSONArray("modo");
                // Sized from the JSON, so a bad element leaves a null slot rather than shrinking
                // the array: ["4","x"] gives {4, null}.
                preferences.milesOdometerIDs = new Long[jeventIDs.length()];
                for (int i = 0; i < jeventIDs.length(); i++) {
                    try {
                        // getString turns numbers into text too, so both 7 and "7" parse.
                        preferences.milesOdometerIDs[i] = Long.parseLong(jeventIDs.getString(i));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (!json.isNull("rules")) {
			try {
				JSONObject rules = json.getJSONObject("rules");

				JSONArray names = rules.names();

				// Same numeric-key layout as "evn"; a non-numeric key stops the loop, keeping the
				// rules read so far.
				for (int i = 0; i < rules.length(); i++) {
					int ruleIndex = names.getInt(i);
					String rule = rules.getString(String.valueOf(ruleIndex));
					preferences.rules.append(ruleIndex, rule);
				}

			} catch (Exception ignored) {
			}
		}

		if (!json.isNull("drvs")) {
			try {
				JSONObject filter = json.getJSONObject("drvs");
				JSONArray drivers = filter.names();

				for (int i = 0; i < filter.length(); i++) {
					int driverID;
					String driverName;

					// Unlike events and rules, a bad key here skips only that driver and the loop
					// goes on.
					try {
						driverID = drivers.getInt(i);
						driverName = filter.getString(String.valueOf(driverID));
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}

					preferences.getDriversList().append(driverID, driverName);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// For geofence groups
		if (!json.isNull("crpt")) { // means the server sent over this data
			try {

				JSONObject filter = json.getJSONObject("crpt");

				// Both collections are replaced only when "crpt" is present; without it they stay
				// empty and supportsGeofenceGroups stays false.
				preferences.geofenceGroups = new ArrayList<>(filter.length());
				preferences.geofenceGroupsMap = new LongSparseArray<>(filter.length());
				Iterator<String> keys = filter.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject group = filter.getJSONObject(key);

					long id;
					try {
						// A non-numeric key skips only that group, but a group missing "n" or "c"
						// throws and ends the loop, leaving supportsGeofenceGroups false with the
						// groups added so far kept.
						id = Long.parseLong(key);
					} catch (NumberFormatException ignored) {
						continue;
					}

					String name = group.getString("n");
					String color = group.getString("c");

					GeofenceGroup geofenceGroup = new GeofenceGroup(id, name, color);

					preferences.geofenceGroups.add(geofenceGroup);
					preferences.geofenceGroupsMap.put(id,geofenceGroup);
				}

				preferences.supportsGeofenceGroups = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//For fleets information
		if (!json.isNull("fleets")) {
			try {
				JSONObject filter = json.getJSONObject("fleets");
				// Reading each fleet is left to Fleet; if "fleets" is not an object, the empty
				// default list stays.
				preferences.fleets = Fleet.Companion.getFleets(filter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The opt reads never throw; they fall back to 0 or empty text when a key is missing.
		preferences.userID = json.optLong("uid", 0l);
		preferences.clientId = json.optLong("cid", 0l);
		preferences.userName = json.optString("un", "");
		preferences.userFullName = json.optString("ufn", "");

		return preferences;
	}

	public String getFuelCostUnits() {
		return fuelUnits;
	}

	private SparseArray<String> getCustomEvents() {
		return customEvents;
	}

	/**
	 * Gives null for a code with no name, or when customEvents has been set to null.
	 */
	String getCustomEventName(int eventCode) {
		if (customEvents != null)
			return customEvents.get(eventCode);
		else return null;
	}

	public Long[] getMilesOdometerIDs() {
		return milesOdometerIDs;
	}

	public SparseArrayCompat<String> getRules() {
		return rules;
	}

	public LongSparseArray<String> getDriversList() {
		return driversList;
	}

	public boolean canModifyVehicleOdometer() {
		return modifyVehicleOdometer;
	}

	/**
	 * A null string or malformed JSON yields a default object rather than null.
	 */
	public static Preferences fromJson(String json) {
		if (json != null){
			try {
				return Preferences.getPreferences(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new Preferences();
	}

	public String toJsonString(){
		JSONObject json = new JSONObject();
		// All sections share one try, so a JSONException partway stops the remaining sections; the
		// identity fields below each have their own try and are written anyway.
		try {
			json.put("fu", fuelUnits);
			json.put("mvo", modifyVehicleOdometer);
			json.put("mvd", modifyVehicleDescription);
			json.put("enableSmsSending", enableSmsSending);
			json.put("rpg", geofenceGroupsPermission);

			// Empty collections are left out entirely, and getPreferences reads their absence back
			// as defaults.
			if (customEvents.size() > 0){ //if events list > 0
				JSONObject events = new JSONObject();
				for (int i = 0; i < customEvents.size(); i++) {
					int eventType = customEvents.keyAt(i);
					String eventName = customEvents.valueAt(i);
					events.put(String.valueOf(eventType), eventName);
				}
				json.put("evn", events);
			}

			if (milesOdometerIDs.length > 0) {
				JSONArray jeventIDs = new JSONArray();
				for (Long e : milesOdometerIDs) {
					// Ids are written as strings, matching the read side, which takes each element
					// with getString.
					jeventIDs.put(String.valueOf(e));
				}
				json.put("modo", jeventIDs);
			}

			if (rules.size() > 0) { //if rules list > 0
				JSONObject rules = new JSONObject();
				for (int i = 0; i < this.rules.size(); i++) {
					int ruleIndex = this.rules.keyAt(i);
					String rule = this.rules.valueAt(i);
					rules.put(String.valueOf(ruleIndex), rule);
				}
				json.put("rules", rules);
			}

			if (driversList.size() > 0) { //if driver list > 0
				JSONObject drivers = new JSONObject();
				for (int i = 0; i < driversList.size(); i++) {
					long driverID = driversList.keyAt(i);
					String driverName = driversList.valueAt(i);
					drivers.put(String.valueOf(driverID), driverName);
				}
				json.put("drvs", drivers);
			}

			if (!geofenceGroups.isEmpty()) { //if geofenceGroups list > 0
				JSONObject gfGroups = new JSONObject();
				for (GeofenceGroup group : geofenceGroups) {
					JSONObject gf = new JSONObject();
					gf.put("n", group.name);
					gf.put("c", group.color);
					// Keyed by group id, with name and color under "n" and "c", the layout
					// getPreferences reads; the map is rebuilt from this on read.
					gfGroups.put(String.valueOf(group.id), gf);
				}
				// supportsGeofenceGroups is not written; after a reload it is true only if at
				// least one group was written here.
				json.put("crpt", gfGroups);
			}

			if (fleets.size() > 0) { //if fleets list > 0
				JSONObject fleets = new JSONObject();
				for (int i = 0; i < this.fleets.size(); i++) {
					Fleet fleet = this.fleets.get(i);
					JSONObject fleetProperty = new JSONObject();
					fleetProperty.put("name", fleet.getName());
					fleetProperty.put("color", fleet.getColor());
					// Each fleet goes under its integer id with "name" and "color" keys; reading
					// it back depends on Fleet.Companion.getFleets.
					fleets.put(Integer.toString(fleet.getId()), fleetProperty);
				}
				json.put("fleets", fleets);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each put has its own try, so one failure can't drop the others.
		try {json.put("uid", userID);} catch (JSONException ignored) {}
		try {json.put("cid", clientId);} catch (JSONException ignored) {}
		try {json.put("un", userName);} catch (JSONException ignored) {}
		try {json.put("ufn", userFullName);} catch (JSONException ignored) {}

		return json.toString();
	}

	public boolean canModifyVehicleDescription() {
		return modifyVehicleDescription;
	}

	public boolean isEnableSmsSending() {
		return enableSmsSending;
	}

	public long getUserID() {
		return userID;
	}

	public long getClientId() {
		return clientId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFullName() {
		return userFullName;
	}
}
