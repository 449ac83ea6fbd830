/*
 * Holds one fleet asset as Gson builds it from the server's short JSON keys, and carries it
 * between Android components through a hand-written Parcel layout. getFilter turns the report
 * date, speed and connection state into one of the filter constants. getDrawableFromVehicleType
 * joins that filter with the type to choose an icon through byFilter. The status comes from a
 * separate request and is kept non-null by its initializer, the setter and the Parcel constructor.
 * Reading and writing the Parcel must list the same fields in the same order.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

import com.google.gson.annotations.SerializedName;

import info.obvobex.startrackwebservices.R;

/**
 * One asset of the fleet with its last reported position, parsed by Gson from short JSON keys and
 * passed between components as a Parcelable. Two assets are equal when their ids are equal.
 *
 * It is deliberately not Serializable: Intent.putExtra(String, asset) must resolve to the
 * Parcelable overload without a cast.
 */
public class AssetModel implements Parcelable {

	/*****************************************************************************
	 * Icon colour filters, derived from the asset's state by getFilter
	 *****************************************************************************/
	public static final int NO_FILTER = 0;
	/**
	 * These are the values getFilter returns and byFilter switches on, so a new colour needs a
	 * case there and an icon argument in every group.
	 */
	public static final int GREEN_FILTER = 1;
	public static final int RED_FILTER = 2;
	public static final int GRAY_FILTER = 3;

	/**
	 * A last report older than this, in seconds, shows the asset in gray.
	 */
	private static final long NO_REPORT_SECONDS = 24 * 3600;

	/*****************************************************************************
	 * Asset types with a meaning of their own
	 *****************************************************************************/
	private static final int TYPE_PERSON = 5;
	/**
	 * Helicopter and ship differ only in their icons; isVehicle still counts them as vehicles.
	 */
	private static final int TYPE_BUILDING = 7;
	private static final int TYPE_CELLPHONE = 14;
	private static final int TYPE_HELICOPTER = 17;
	private static final int TYPE_SHIP = 18;
	private static final int TYPE_PERSON_2 = 31;

	/*****************************************************************************
	 * Identity
	 *****************************************************************************/
	@SerializedName("id")
	private long id;
	@SerializedName("desc")
	private String description;
	@SerializedName("type")
	private int type;
	@SerializedName("fleet")
	private int fleetId;
	/**
	 * -1 means no driver is assigned, also when the key is missing or null.
	 */
	@SerializedName("drv")
	private long driverID = -1;
	@SerializedName("vst")
	private long vehicleStatus;
	@SerializedName("hz")
	private boolean horizontal;

	/*****************************************************************************
	 * Last report
	 *****************************************************************************/
	@SerializedName("lat")
	private double latitude;
	@SerializedName("lng")
	private double longitude;
	/**
	 * Whole km/h.
	 */
	@SerializedName("spd")
	private int speed;
	/**
	 * Degrees.
	 */
	@SerializedName("hdg")
	private int heading;
	/**
	 * Whole seconds since the epoch, as a string, for example "1700000000".
	 */
	@SerializedName("date")
	private String date;
	@SerializedName("place")
	private String placeName;
	@SerializedName("rsn")
	private int reason;
	@SerializedName("rsnLbl")
	private String reasonLabel;
	@SerializedName("bat")
	private int batteryPercentage;
	/**
	 * "name=value" pairs separated by commas, for example "Temp=21,Door=open".
	 */
	@SerializedName("sensors")
	private String sensorsString;

	/*****************************************************************************
	 * Reference point the asset is in; an id of 0 or below means none
	 *****************************************************************************/
	@SerializedName("rp")
	private long refPointId;
	/**
	 * Type and group describe the reference point and mean nothing while refPointId is 0 or below.
	 */
	@SerializedName("rpType")
	private int refPointType;
	/**
	 * Defaults to -1 when the key is absent, whereas a missing rp or rpType reads as 0.
	 */
	@SerializedName("rpGroup")
	private long refPointGroup = -1;

	/**
	 * Loaded on its own request, never sent with the fleet, so Gson skips it. It is never null.
	 */
	private transient AssetStatus status = new AssetStatus();

	/**
	 * Android rebuilds assets from a Parcel through this public static field, which must be named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<AssetModel> CREATOR = new Parcelable.Creator<AssetModel>() {
		public AssetModel createFromParcel(Parcel in) {
			return new AssetModel(in);
		}

		public AssetModel[] newArray(int size) {
			return new AssetModel[size];
		}
	};

	/**
	 * Gson uses this no-argument constructor, so the field initializers (driverID -1,
	 * refPointGroup -1, an empty status) also hold for parsed assets.
	 */
	public AssetModel() {
	}

	/**
	 * Reads fields in the same order writeToParcel writes them. Change both together.
	 */
	public AssetModel(final Parcel in) {
		// A read out of step with writeToParcel does not fail by itself; it shifts every later
		// field into the wrong place.
		id = in.readLong();
		description = in.readString();
		type = in.readInt();
		fleetId = in.readInt();
		driverID = in.readLong();
		vehicleStatus = in.readLong();
		// The boolean travels as one byte, 1 for true.
		horizontal = in.readByte() == 1;
		latitude = in.readDouble();
		longitude = in.readDouble();
		speed = in.readInt();
		heading = in.readInt();
		date = in.readString();
		placeName = in.readString();
		reason = in.readInt();
		reasonLabel = in.readString();
		batteryPercentage = in.readInt();
		sensorsString = in.readString();
		refPointId = in.readLong();
		refPointType = in.readInt();
		refPointGroup = in.readLong();
		// The fallback keeps getStatus non-null even if the parcel holds a null status.
		status = in.readParcelable(AssetStatus.class.getClassLoader());
		if (status == null) {
			status = new AssetStatus();
		}
	}

	public long getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	/**
	 * People (types 5 and 31), buildings (7) and cellphones (14) are not vehicles, so no driver
	 * can be assigned to them.
	 */
	public boolean isVehicle() {
		return type != TYPE_PERSON && type != TYPE_PERSON_2 && type != TYPE_BUILDING
				&& type != TYPE_CELLPHONE;
	}

	public int getFleetId() {
		return fleetId;
	}

	public long getDriverID() {
		return driverID;
	}

	/**
	 * Passing -1 marks the asset as having no driver, the same value parsing gives.
	 */
	public void setDriverID(final long driverID) {
		this.driverID = driverID;
	}

	public long getVehicleStatus() {
		return vehicleStatus;
	}

	public void setVehicleStatus(final long vehicleStatus) {
		this.vehicleStatus = vehicleStatus;
	}

	/**
	 * Whether the icon is drawn as it is. Callers turn the icon of a non-horizontal asset.
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getSpeed() {
		return speed;
	}

	public int getHeading() {
		return heading;
	}

	public String getDate() {
		return date;
	}

	public String getPlaceName() {
		return placeName;
	}

	public int getReason() {
		return reason;
	}

	public String getReasonLabel() {
		return reasonLabel;
	}

	public int getBatteryPercentage() {
		return batteryPercentage;
	}

	public String getSensorsString() {
		return sensorsString;
	}

	public long getRefPointId() {
		return refPointId;
	}

	public int getRefPointType() {
		return refPointType;
	}

	public long getRefPointGroup() {
		return refPointGroup;
	}

	public AssetStatus getStatus() {
		return status;
	}

	/**
	 * A null status is replaced by an empty one, so getStatus never returns null.
	 */
	public void setStatus(final AssetStatus status) {
		this.status = status == null ? new AssetStatus() : status;
	}

	/**
	 * Gray when the asset is disconnected or its last report is more than a day old, green when
	 * it moves, red when it stands still. An asset with no readable report date gets no filter.
	 */
	public static int getFilter(final AssetModel asset) {
		if (asset == null || asset.date == null) {
			return NO_FILTER;
		}
		final long reportSeconds;
		try {
			// trim lets a padded value such as " 1700000000" parse; any other non-numeric date
			// ends in NO_FILTER.
			reportSeconds = Long.parseLong(asset.date.trim());
		} catch (NumberFormatException e) {
			return NO_FILTER;
		}
		final long nowSeconds = System.currentTimeMillis() / 1000;
		// Example: a report at 1700000000 seen at 1700090000 is 90000 seconds old, which is over
		// 86400, so the asset is gray even while moving. A report dated in the future has a
		// negative age and is gray only when its status is disconnected.
		if (nowSeconds - reportSeconds > NO_REPORT_SECONDS
				|| (asset.status != null && !asset.status.isConnected())) {
			return GRAY_FILTER;
		}
		// This is reached only after the gray tests, so speed decides only for fresh, connected
		// assets; a speed of 0 or less gives red.
		return asset.speed > 0 ? GREEN_FILTER : RED_FILTER;
	}

	/**
	 * Same icon as getDrawableFromVehicleType.
	 */
	@DrawableRes
	public static int getDrawable(final int type, final int filter) {
		return getDrawableFromVehicleType(type, filter);
	}

	/**
	 * Picks the icon of the type's group in the filter's colour. Buildings have a single icon;
	 * types without an icon of their own use the car.
	 */
	@DrawableRes
	public static int getDrawableFromVehicleType(final int type, final int filter) {
		switch (type) {
			case TYPE_BUILDING:
				// The building icon ignores the filter, so a stale building looks the same as a
				// fresh one.
				return R.drawable.building;
			case TYPE_PERSON:
			case TYPE_PERSON_2:
				// Arguments follow byFilter's order (none, green, red, gray), so green picks user2
				// and red picks user1; the other groups use the same digit pattern.
				return byFilter(filter, R.drawable.user0, R.drawable.user2, R.drawable.user1, R.drawable.user3);
			case TYPE_CELLPHONE:
				return byFilter(filter, R.drawable.cellphone0, R.drawable.cellphone2, R.drawable.cellphone1,
						R.drawable.cellphone3);
			case TYPE_HELICOPTER:
				return byFilter(filter, R.drawable.helicopter0, R.drawable.helicopter2, R.drawable.helicopter1,
						R.drawable.helicopter3);
			case TYPE_SHIP:
				return byFilter(filter, R.drawable.ship0, R.drawable.ship2, R.drawable.ship1, R.drawable.ship3);
			default:
				// Every type not listed, including unknown numbers, draws the car.
				return byFilter(filter, R.drawable.car0, R.drawable.car2, R.drawable.car1, R.drawable.car3);
		}
	}

	/**
	 * An unknown filter value gets the unfiltered icon.
	 */
	private static int byFilter(final int filter, final int none, final int green, final int red,
								final int gray) {
		switch (filter) {
			case GREEN_FILTER:
				return green;
			case RED_FILTER:
				return red;
			case GRAY_FILTER:
				return gray;
			default:
				return none;
		}
	}

	/**
	 * Equality goes by id alone, so an unparcelled copy equals the asset it came from.
	 */
	@Override
	public boolean equals(final Object o) {
		// instanceof also rejects null, so equals(null) is false.
		return o instanceof AssetModel && ((AssetModel) o).id == this.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does, so equal ids give equal
		// hashes as equals needs.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public int describeContents() {
		// Nothing in the parcel is a file descriptor, so no content flags are reported.
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(description);
		dest.writeInt(type);
		dest.writeInt(fleetId);
		dest.writeLong(driverID);
		dest.writeLong(vehicleStatus);
		dest.writeByte((byte) (horizontal ? 1 : 0));
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(speed);
		dest.writeInt(heading);
		// The date is written as the raw string, so an unparsable date stays unparsable and
		// getFilter still returns NO_FILTER after unparcelling.
		dest.writeString(date);
		dest.writeString(placeName);
		dest.writeInt(reason);
		dest.writeString(reasonLabel);
		dest.writeInt(batteryPercentage);
		dest.writeString(sensorsString);
		dest.writeLong(refPointId);
		dest.writeInt(refPointType);
		dest.writeLong(refPointGroup);
		// flags are handed on so the status writes itself under the same conditions as the asset.
		dest.writeParcelable(status, flags);
	}
}
