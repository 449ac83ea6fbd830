/*
 * Holds one tracked position report: coordinates and place name, time, speed, heading, the numeric
 * reason the report was sent with its text label, stop duration, alert count and alert text. The
 * RSN_ constants name reason codes that getReason values can be compared against. Label helpers
 * turn a reason label into display text, falling back to the numeric code when no label exists.
 * The Parcelable methods copy the positional, reason, label and stop fields through an Android
 * Parcel in one shared order.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripPoint implements Parcelable {

    public static final String TRIP_POINT = "tp";

    /*****************************************************************************
     * positional data
     *****************************************************************************/
    private long id;
    private double latitude;
    private double longitude;
    private String place;
    /*****************************************************************************
     * Gsm data
     *****************************************************************************/
    private Date date;
    private double speed;
    private double heading;
    private int reason;
    /**
     * reasonLabel starts empty, so the label helpers fall back to the numeric code until a label
     * is set; alertMessage stays null until one of its setters runs.
     */
    private String reasonLabel = "", alertMessage = null;
    /*****************************************************************************
     * Other data
     *****************************************************************************/
    private long stopDuration;
    /**
     * Boxed and may be null, for example when the full constructor receives null for
     * alerts_number.
     */
    private Integer numberOfAlerts;



    /**
     * Android calls this to rebuild a point from a Parcel through the private Parcel constructor,
     * and to size arrays of points.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TripPoint createFromParcel(Parcel in) {
            return new TripPoint(in);
        }

        public TripPoint[] newArray(int size) {
            return new TripPoint[size];
        }
    };


    /*****************************************************************************
     * Reasons for a frame to be sent
     *****************************************************************************/
    public final static int IN_MOVEMENT = 0;
    /**
     * Codes mix decimal and hex literals and are not declared in ascending order (RSN_POWERLOW
     * comes before RSN_HARSH_BRAKING), so check the whole list for an existing value before adding
     * a code.
     */
    public final static int RSN_STOP = 1;
    public final static int RSN_IGNOFF = 2;
    public final static int RSN_IGNON = 3;
    public final static int RSN_GPSOK = 4;
    public final static int RSN_TAMPER_GPSANT = 5;
    public final static int RSN_NOGPS = 6;
    public final static int RSN_SPEED = 7;
    public final static int RSN_DOORO = 8;
    public final static int RSN_DOORC = 9;
    public final static int RSN_POWERDISC_GPSOK = 10;
    public final static int RSN_PANIC_GPSOK = 11;
    public final static int RSN_POWERRECON = 12;
    public final static int RSN_IGNOFF_TIMER = 13;
    public final static int RSN_POWERDISC_NOGPS = 14;
    public final static int RSN_SAFE_IGNCUTOFF = 16;
    public final static int RSN_TRACKNOW_GPSOK = 20;
    public final static int RSN_TRACKNOW_NOGPS = 24;
    public final static int RSN_GEOFENCE = 25;
    public final static int RSN_TOWED = 26;
    public final static int RSN_DELIV = 27;
    public final static int RSN_EV_GPSLOST = 30;
    public final static int RSN_EV_GPSFOUND = 31;
    public final static int RSN_EV_GSMLOST = 32;
    public final static int RSN_EV_GSMFOUND = 33;
    public final static int RSN_EV_SYSSTART = 34;
    public final static int RSN_EV_TEMPERATURE = 35;
    public final static int RSN_SLOWMO = 36;
    public final static int RSN_ADC_DELTA = 37;
    public final static int RSN_RPM = 38;


    public final static int RSN_HITCH = 40;         //incoming hitch event
    public final static int RSN_UNHITCH = 41;         //incoming unhitch event
    public final static int RSN_PROXIM = 42;      //incoming proximity alert
    public final static int RSN_TAMPER = 43;         //incoming tamper alert or throwing rope with snatcher in it
    public final static int RSN_REQASSIST = 44;       //Driver requesting assistance
    public final static int RSN_DRIVERID = 45;       //Driver Identification
    public final static int RSN_BATLOW = 46;         //Low Voltage Battery
    public final static int RSN_BATFULL = 47;         //Full charged Battery
    public final static int RSN_GPSANT_OK = 48;       //GPS antena restored to working condition
    public final static int RSN_ORBCOMM = 49;         //Reason to identify one-way msg from satellite
    /*50 Driver has not been Authorized to start car*/
    public final static int RSN_DRIVER_NOT_AUTH = 50;         //Driver has not been Authorized to start car
    public final static int RSN_ATTEMPTED_START_DRIVER_NOT_AUTH = 51;         //Driver has not been Authorized to start car
    public final static int RSN_POWERSAVE_INITIATED = 52;         //Power-save initiating
    /*58 harsh cornering*/
    public final static int RSN_HARSH_CORNERING = 58;
    public final static int RSN_UNAUTHORIZED_ID_BUTTON = 60;         //Unhauthorized ID button pushed
    public final static int RSN_NOT_DELIV = 62;         //Load wasn't delivered


    public final static int RSN_SIMCARD_INSERTED = 64;
    public final static int RSN_ARMED = 90;                  //Unit is in ARMED state
    public final static int RSN_POWERLOW = 110;         //Low Voltage Main battery
    public final static int RSN_HARSH_BRAKING = 78;           //Harsh Braking
    public final static int RSN_HARSH_ACCELERATION = 79;           //Harsh Acceleration
    public final static int RSN_STILL_STOPPED = 77;       //Driver still stopped.
    public final static int RSN_AGGRESSIVE = 68;       //Aggressive Driver.
    public final static int RSN_CRASH = 69;       //CRASH.
    public final static int RSN_SIM_CHANGE = 70;       //SIM Change detected
    public final static int RSN_STOP_NOGPS = 106;         //Fixed unit stopped
    public final static int RSN_IGNON_NOGPS = 103;         //Ignon NOGPS
    public final static int RSN_IGNOFF_NOGPS = 107;         //Ignoff NOGPS
    public final static int RSN_PANIC_NOGPS = 111;         //Panic NOGPS
    public final static int RSN_HEARTBEAT = 101;         //Heartbeat
    public final static int RSN_APP_JUST_INSTALLED = 0xb2;         //applicacion just installed
    public final static int RSN_EV_SYSOFF = 0x86;         //System Shutdown


    public final static int RSN_EASYCAN_DISCON = 0x98;      //can disconnected
    public final static int RSN_EASYCAN_RECON = 0x99;      //can reconnected
    public final static int RSN_EASYCAN_CANDISCON = 0x96;      //can disconnected
    public final static int RSN_EASYCAN_CANRECON = 0x97;      //can reconnected
    public final static int RSN_EASYCAN_FCW = 0x9a;      //easy can fcw
    public final static int RSN_EASYCAN_UFCW = 0x9b;      //easy can ufcw
    public final static int RSN_EASYCAN_LDWL = 0x9c;      //easy can ldfw
    public final static int RSN_EASYCAN_LDWR = 0x9d;      //easy can ldfw
    public final static int RSN_EASYCAN_HMW = 0x9e;      //easy can hmw
    public final static int RSN_GPS_DISABLED = 0xad;      //gps disabled by user

    public final static int RSN_FUEL_DROP = 0x89;
    public final static int RSN_FUEL_UP = 0x8a;

    public final static int RSN_CHECK_IN = 0xb5;
    public final static int RSN_CHECK_IN_NOT_EFFECTIVE = 0xb7;

    public final static int RSN_PHOTO = 512;


    /**
     * Applies the same label rule as getPrettyReasonLabel to the label and reason read from an
     * asset model: an empty or null label with reason 2 gives "2 ?", while "ignition off" gives
     * "Ignition off". Only the first character is upper-cased, with the device's default locale,
     * so the result can differ by locale (in a Turkish locale "i" becomes a dotted capital).
     */
    public static String getReasonLabel(AssetModel asset) {
        String retLabel = asset.getReasonLabel();
        if (retLabel == null || retLabel.isEmpty()) {
            retLabel = asset.getReason() + " ?";
        } else {
            retLabel = retLabel.substring(0, 1).toUpperCase(Locale.getDefault()) + retLabel.substring(1);
        }
        return retLabel;
    }

    /**
     * Works on this point's own fields; a freshly built TripPoint with no label set returns "0 ?".
     */
    public String getPrettyReasonLabel() {
        String retLabel = reasonLabel;
        if (retLabel == null || retLabel.isEmpty()) {
            retLabel = reason + " ?";
        } else {
            retLabel = retLabel.substring(0, 1).toUpperCase(Locale.getDefault()) + retLabel.substring(1);
        }
        return retLabel;
    }

    /*****************************************************************************
     * default constructor
     *****************************************************************************/
    public TripPoint() {
    }


    /**
     * x is stored as latitude and y as longitude; a null stayDuration leaves stopDuration at 0,
     * and alerts_number is kept as given, null included.
     */
    public TripPoint(long id, double x, double y, String place, Date date, int reason, String reasonText,
                     double speed, double heading, Long stayDuration, Integer alerts_number) {

        if (stayDuration != null) {
            stopDuration = stayDuration;
        }

        setId(id);
        setLatitude(x);
        setLongitude(y);
        setPosition(place);
        setDate(date);
        setReason(reason);
        setSpeed(speed);
        setHeading(heading);
        setNumberOfAlerts(alerts_number);
        // reasonText may be null; both label helpers treat null the same as an empty label.
        setReasonLabel(reasonText);

    }


    public String getAlertMessage() {
        return alertMessage;
    }

    /**
     * Joins messages as "-message" lines separated by "\n"; a null entry adds no text but still
     * gets its separator, so [A, null, B] gives "-A\n\n-B". An empty list gives "" rather than
     * null.
     */
    public void setAlertMessage(List<Alert> alerts) {
        StringBuilder alertString = new StringBuilder();
        for (int i = 0, j = alerts.size(); i < j; i++) {
            Alert currentAlert = alerts.get(i);
            if (currentAlert != null) {
                alertString.append("-").append(currentAlert.getMessage());
            }
            // Adds a separator after every entry except the last, so the text never ends with a
            // newline.
            if (i + 1 < j) {
                alertString.append("\n");
            }
        }
        this.alertMessage = alertString.toString();
    }

    /**
     * Replaces the text directly, so passing null clears it back to null.
     */
    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Sets the place name that getPlace returns.
     */
    public void setPosition(String place) {
        this.place = place;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public long getStopDuration() {
        return stopDuration;
    }

    public void setStopDuration(long stopDuration) {
        this.stopDuration = stopDuration;
    }

    public Integer getNumberOfAlerts() {
        return numberOfAlerts;
    }

    public void setNumberOfAlerts(Integer numberOfAlerts) {
        this.numberOfAlerts = numberOfAlerts;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror readFromParcel, because Parcel values are read back by position.
        // date is written as epoch milliseconds, so it must be non-null before the point is
        // parceled.
        dest.writeLong(this.id);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.place);
        dest.writeLong(this.date.getTime());
        dest.writeInt(this.reason);
        dest.writeLong(this.stopDuration);
        dest.writeDouble(this.speed);
        dest.writeDouble(this.heading);
        dest.writeString(this.reasonLabel);
    }


    private TripPoint(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.place = in.readString();
        // Rebuilds the date from the epoch milliseconds written by writeToParcel.
        this.date = new Date(in.readLong());
        this.reason = in.readInt();
        this.stopDuration = in.readLong();
        this.speed = in.readDouble();
        this.heading = in.readDouble();
        // Reads back whatever label was written, null included.
        this.reasonLabel = in.readString();

    }

    public void setReasonLabel(String reasonLabel) {
        this.reasonLabel = reasonLabel;
    }
}
