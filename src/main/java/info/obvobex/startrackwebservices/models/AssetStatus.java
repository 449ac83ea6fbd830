/*
 * Holds one asset's status read from a JSON object: name and id, photo id, driver, connection flag
 * and absence, virtual odometer and hour meters, and two days as epoch milliseconds. getStatus is
 * the factory and reads each key on its own, so a bad value only leaves that field at its default.
 * It is Parcelable, but the parcel carries only the asset id, image id and driver, written and
 * read in that order.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStatus implements Parcelable {

	private long assetID;
	private String statusName;
	private String imageID;
	private AssetDriver driver;
	/**
	 * Stays true when "con" is missing, null or not a boolean.
	 */
	private boolean connected = true;
	/**
	 * Boxed so that a missing "ca" leaves it null, distinguishable from an absence of 0.
	 */
	private Integer connectionAbsence;
	private int statusID;
	/**
	 * Epoch milliseconds of the insurance expiry day; -1 when the key is absent or its text does
	 * not parse.
	 */
	public long insuranceExpiration = -1;

	/**
	 * Filled by getStatus from the keys vo, viot, std, siot, sd and vmt, in the order of these six
	 * fields.
	 */
	private double virtualOdometer;
	private double virtualHourmeter;
	private double statusDateDistance;
	private int statusDateHourmeter;
	private long statusDate;
	private int statusDateMovingHours;


	public AssetStatus() {
	}

	/**
	 * Reads the three fields in the order writeToParcel wrote them; every other field keeps its
	 * initializer, so connected is true, insuranceExpiration -1 and the rest zero or null.
	 */
	public AssetStatus(Parcel in) {
		assetID = in.readLong();
		imageID = in.readString();
		driver = in.readParcelable(AssetDriver.class.getClassLoader());
	}

	public void setAssetID(final long assetID){
		this.assetID = assetID;
	}

	public String getImageID() {
		return this.imageID;
	}

	/**
	 * Keeps the id of a newly uploaded photo, in the form the status's "p" carries it (no path, no
	 * extension).
	 */
	public void setImageIDWithFormat(final String imageID) {
		// Leading and trailing whitespace is dropped, so " 42 " is stored as "42"; null stays
		// null, whereas getStatus stores an empty string.
		this.imageID = imageID == null ? null : imageID.trim();
	}

	public AssetDriver getDriver() {
		return this.driver;
	}

	public void setDriver(final AssetDriver driver) {
		this.driver = driver;
	}

	public void setStatusID(final int statusID) {
		this.statusID = statusID;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(final String statusName){
		this.statusName = statusName;
	}

	/**
	 * isNull is true both for a missing key and for JSON null, so either case skips the field.
	 * Each read has its own try block: a wrong-typed value prints a stack trace and the remaining
	 * keys are still read.
	 */
	public static AssetStatus getStatus(final JSONObject statusJson, long assetID) {
		AssetStatus status = new AssetStatus();
		status.setAssetID(assetID);

		if (!statusJson.isNull("statId")) {
			try {
				status.setStatusID(statusJson.getInt("statId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("stat")) {
			try {
				status.setStatusName(statusJson.getString("stat"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A missing or JSON null "p" becomes an empty string, never null.
		status.imageID = statusJson.isNull("p") ? "" : statusJson.optString("p");

		if (!statusJson.isNull("drv")) {
			try {
				// The driver stays null when "drv" is absent; a present object is parsed by
				// AssetDriver.getDriver.
				status.setDriver(AssetDriver.getDriver(statusJson.getJSONObject("drv")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("con")) {
			try {
				status.connected = statusJson.getBoolean("con");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("ca")) {
			try {
				status.connectionAbsence = statusJson.getInt("ca");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("vo")) {
			try {
				status.setVirtualOdometer(statusJson.getDouble("vo"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("viot")) {
			try {
				status.setVirtualHourmeter(statusJson.getDouble("viot"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("vmt")) {
			try {
				status.setStatusDateMovingHours(statusJson.getInt("vmt"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("sd")) {
			try {
				// Parsed with the device's default locale and time zone, so the stored value is
				// the millis of local midnight for that day and differs between time zones.
				final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String dateString = statusJson.getString("sd");
				status.setStatusDate(dateFormatter.parse(dateString).getTime());
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("std")) {
			try {
				status.setStatusDateDistance(statusJson.getDouble("std"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!statusJson.isNull("siot")) {
			try {
				status.setStatusDateHourmeter(statusJson.getInt("siot"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Same day parsing as "sd"; on success the received text and a day/month/year rendering of
		// it are both logged under INSURANCE_DATE.
		if (!statusJson.isNull("insurance_expiration")) {
			try {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String dateString = statusJson.getString("insurance_expiration");
				Date date = dateFormatter.parse(dateString);
				status.insuranceExpiration = date.getTime();

				Log.d("INSURANCE_DATE", "Received date: " + dateString);
				Log.d("INSURANCE_DATE", "Parsed date: " +
						new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date));

			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}

		return status;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public Integer getConnectionAbsence(){
		return connectionAbsence;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Status name and id, connection data, meters and dates are not written, so a copy read
		// back through CREATOR has their defaults.
		parcel.writeLong(this.assetID);
		parcel.writeString(this.imageID);
		parcel.writeParcelable(this.driver, 0);
	}

	public static final Creator CREATOR = new Creator() {
		public AssetStatus createFromParcel(Parcel in) {
			return new AssetStatus(in);
		}

		public AssetStatus[] newArray(int size) {
			return new AssetStatus[size];
		}
	};

	public double getVirtualOdometer() {
		return virtualOdometer;
	}

	public void setVirtualOdometer(final double virtualOdometer) {
		this.virtualOdometer = virtualOdometer;
	}

	public double getVirtualHourmeter() {
		return virtualHourmeter;
	}

	public void setVirtualHourmeter(final double virtualHourmeter) {
		this.virtualHourmeter = virtualHourmeter;
	}

	public int getStatusDateMovingHours() {
		return statusDateMovingHours;
	}

	public void setStatusDateMovingHours(final int statusDateMovingHours) {
		this.statusDateMovingHours = statusDateMovingHours;
	}

	/**
	 * Epoch milliseconds of the "sd" day, or 0 when that key was absent or unparseable.
	 */
	public long getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(final long statusDate) {
		this.statusDate = statusDate;
	}

	public double getStatusDateDistance() {
		return statusDateDistance;
	}

	public void setStatusDateDistance(final double statusDateDistance) {
		this.statusDateDistance = statusDateDistance;
	}

	public int getStatusDateHourmeter() {
		return statusDateHourmeter;
	}

	public void setStatusDateHourmeter(final int statusDateHourmeter) {
		this.statusDateHourmeter = statusDateHourmeter;
	}
}
