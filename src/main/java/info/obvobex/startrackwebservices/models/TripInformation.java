/*
 * Maps trip records from server JSON replies into parcelable objects that hold a trip's ids, start
 * and end points with their times, distance, duration, fuel use and trip type. Both public parsers
 * require a reply whose "success" flag is true. Each then hands every "data" object to one shared
 * field-by-field reader, so a single trip and a list of trips are filled the same way. Parcel
 * writing and reading walk the same fixed field sequence, and each side depends on the other
 * keeping it.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripInformation implements Parcelable {

	public static final String TRIP_SEQUENCE = "tsequence";
	public static final String TRIP_INFORMATION = "trip_information";
	/**
	 * Values stored in tripType; the parser falls back to TRIP_TYPE_GPS when the reply has no
	 * usable "tt".
	 */
	public static final int TRIP_TYPE_GPS = 0;
	public static final int TRIP_TYPE_CELLS = 1;

	private long tripId;
	private double distance;
	private long duration;
	private long startPointDate, endPointDate;
	private String startPoint, endPoint;
	private long vehicleId;
	private long driverId;
	/**
	 * Boxed so it can stay null until setAlertPointId is called; callers of getAlertPointId must
	 * allow for null.
	 */
	private Long alertPointId = null;
	/**
	 * Starts at 0, which equals NO_POINT; the setter accepts any int without checking it against
	 * the three constants below.
	 */
	private int selectedPoint = 0;
	public static final int NO_POINT = 0;
	public static final int END_POINT = 1;
	public static final int START_POINT = 2;
	private long tripSequence;
	/**
	 * Keeps -1 when the reply has no usable "fc" value, since the parser only overwrites it on a
	 * successful read.
	 */
	private double fuelConsumption = -1;
	//GPS=0 or CELL=1
	private int tripType = 0;


	/**
	 * Returns null when the reply is null or "success" is missing or false; a missing or null
	 * "data" object also yields null.
	 */
	public static TripInformation getTripInformation(JSONObject jsonResponse) {
		TripInformation mTripInformation = null;
		if (jsonResponse != null && jsonResponse.optBoolean("success")) {
			// optJSONObject yields null when "data" is missing or is not an object, for example an
			// array, so a list-shaped reply makes this method return null.
			JSONObject tripObj = jsonResponse.optJSONObject("data");
			if (tripObj != null) {
				mTripInformation = getTripInfo(tripObj);
			}
		}
		return mTripInformation;
	}

	/**
	 * Never returns null: a null reply, a false or missing "success", or a missing or null "data"
	 * all give an empty list.
	 */
	public static ArrayList<TripInformation> getTripsList(JSONObject jsonResponse) {
		ArrayList<TripInformation> tripsList = new ArrayList<TripInformation>();
		try {
			if (jsonResponse != null) {
				if (jsonResponse.optBoolean("success") == true) {
					if (!jsonResponse.isNull("data")) {
						// Throws when "data" is not an array; the catch below then returns the
						// still empty list.
						JSONArray tripsArray = jsonResponse.getJSONArray("data");
						int arrayLen = tripsArray.length();
						// A failure at element i ends the loop but keeps earlier trips, e.g. data
						// [tripA, 5, tripB] yields a list holding only tripA.
						for (int i = 0; i < arrayLen; i++) {
							tripsList.add(getTripInfo(tripsArray.getJSONObject(i)));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tripsList;
	}

	/**
	 * Reads each key only when present and non-null, and gives each key its own try block, so a
	 * value of the wrong type prints a trace, leaves that field at its default and lets the
	 * following keys still be read.
	 */
	private static TripInformation getTripInfo(JSONObject obj) {
		TripInformation mTripInformation = new TripInformation();

		if (!obj.isNull("id")) {
			try {
				mTripInformation.setTripId(obj.getLong("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("vid")) {
			try {
				mTripInformation.setVehicleId(obj.getLong("vid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("did")) {
			try {
				mTripInformation.setDriverId(obj.getLong("did"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Missing or null "did" gives -1, but a present value that cannot be read as a long
			// leaves driverId at 0.
			mTripInformation.setDriverId(-1);
		}
		if (!obj.isNull("sd")) {
			try {
				mTripInformation.setStartPointDate(obj.getLong("sd"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		if (!obj.isNull("sp")) {
			try {
				mTripInformation.setStartPoint(obj.getString("sp"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("ed")) {
			try {
				mTripInformation.setEndPointDate(obj.getLong("ed"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("ep")) {
			try {
				mTripInformation.setEndPoint(obj.getString("ep"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("d")) {
			try {
				mTripInformation.setDistance(obj.getDouble("d"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!obj.isNull("du")) {
			try {
				mTripInformation.setDuration(obj.getLong("du"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Must run after "sp" and "ep" are read; when the end point equals the marker string it
		// takes the start point, which is itself null if "sp" was absent.
		if (mTripInformation.getEndPoint() != null) {
			if (mTripInformation.getEndPoint().equals("XSASP")) {
				mTripInformation.setEndPoint(mTripInformation.getStartPoint());
			}
		}
		if (!obj.isNull("fc")) {
			try {
				mTripInformation.setFuelConsumption(obj.getDouble("fc"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// optInt returns TRIP_TYPE_GPS (0) when "tt" is absent or cannot be converted to an int.
		mTripInformation.setTripType(obj.optInt("tt", TRIP_TYPE_GPS));

		return mTripInformation;
	}

	public void setAlertPointId(long alertPointId) {
		this.alertPointId = alertPointId;
	}

	public Long getAlertPointId() {
		return alertPointId;
	}

	public void setVehicleId(long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public long getTripId() {
		return tripId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(String startPoint) {
		this.startPoint = startPoint;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public long getStartPointDate() {
		return startPointDate;
	}

	public void setStartPointDate(long startPointDate) {
		this.startPointDate = startPointDate;
	}

	public long getEndPointDate() {
		return endPointDate;
	}

	public void setEndPointDate(long endPointDate) {
		this.endPointDate = endPointDate;
	}

	public long getVehicleId() {
		return vehicleId;
	}

	/**
	 * Used by Android to rebuild instances from a Parcel through the private Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TripInformation createFromParcel(Parcel in) {
			return new TripInformation(in);
		}

		public TripInformation[] newArray(int size) {
			return new TripInformation[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel values are read back by position, so this write order must match readFromParcel
		// exactly; a new field has to be added at the same place in both methods.
		dest.writeLong(this.tripId);
		dest.writeDouble(this.distance);
		dest.writeLong(this.duration);
		dest.writeLong(this.startPointDate);
		dest.writeLong(this.endPointDate);
		dest.writeString(this.startPoint);
		dest.writeString(this.endPoint);
		dest.writeLong(this.vehicleId);
		dest.writeLong(this.tripSequence);
		dest.writeInt(this.selectedPoint);
		dest.writeInt(this.tripType);
	}

	private TripInformation(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		this.tripId = in.readLong();
		this.distance = in.readDouble();
		this.duration = in.readLong();
		this.startPointDate = in.readLong();
		this.endPointDate = in.readLong();
		this.startPoint = in.readString();
		this.endPoint = in.readString();
		this.vehicleId = in.readLong();
		this.tripSequence = in.readLong();
		this.selectedPoint = in.readInt();
		this.tripType = in.readInt();
	}

	public long getTripSequence() {
		return tripSequence;
	}

	public void setTripSequence(long tripSequence) {
		this.tripSequence = tripSequence;
	}

	/**
	 * Used by getTripInfo; every field starts at its declared default until the parser sets it.
	 */
	public TripInformation() {
	}

	public int getSelectedPoint() {
		return selectedPoint;
	}

	public void setSelectedPoint(int selectedPoint) {
		this.selectedPoint = selectedPoint;
	}

    public double getFuelConsumption() {
        return fuelConsumption;
    }

    public void setFuelConsumption(double fuelConsumption) {
        this.fuelConsumption = fuelConsumption;
    }

	public long getDriverId() {
		return driverId;
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	public int getTripType() {
		return tripType;
	}

	public void setTripType(int tripType) {
		this.tripType = tripType;
	}
}
