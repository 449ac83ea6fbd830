/*
 * Models a point of interest: a centre, a radius, optional polygon vertices, a type code, a group
 * and custom fields defined by a schema. It converts this model between two JSON layouts, database
 * ContentValues and Android Parcels. getReferencePointsList passes each element of a success/data
 * envelope to getReferencePoint, which reads short keys and a vertex string wrapped in double
 * parentheses. getReferencePointsFromApi and getReferencePointFromApi read long keys and a bare
 * "lng lat,lng lat" corners string. values writes that same bare corners format, plus the custom
 * fields as JSON text typed by the schema. generateBounds turns either the polygon or the circle
 * into map bounds.
 */
package info.obvobex.startrackwebservices.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import info.obvobex.lib.pois.models.PoiJsonSchemaItem;
import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferencePoint implements Parcelable {
    /**
     * Type codes stored in type. getResourceImg maps each one to an icon, and any other value gets
     * the REFERENCE_POINT icon.
     */
    public static final int REFERENCE_POINT = 0;
    public static final int CHECK_POINT = 1;
    public static final int CLIENT = 2;
    public static final int MECHANIC = 3;
    public static final int PARKING = 4;

    /**
     * Rebuilds points through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<ReferencePoint> CREATOR = new Creator<ReferencePoint>() {
        @Override
        public ReferencePoint createFromParcel(Parcel in) {
            return new ReferencePoint(in);
        }

        @Override
        public ReferencePoint[] newArray(int size) {
            return new ReferencePoint[size];
        }
    };

    /**
     * Latitude and longitude are in degrees. generateBounds passes radius to
     * SphericalUtil.computeOffset, which takes meters.
     */
    protected double latitude;
    protected double longitude;
    protected double radius;
    protected long id;
    protected String name;
    protected String contact;
    /**
     * An empty list means the point has no polygon. values then writes an empty corners string,
     * and generateBounds falls back to the radius.
     */
    protected ArrayList<LatLng> vertices;
    protected int type;
    protected boolean useAsAddress;
    /**
     * -1 means no group. values leaves out the group_id column for any value below 0, while
     * parcels always carry it.
     */
    private long groupID = -1;

    /**
     * Values are kept as strings whatever their schema type; values() re-types them when it builds
     * the custom_fields JSON.
     */
    public Map<String, String> customFields = new HashMap<>();   // fields defined in POI schema


    /**
     * Leaves contact null, id 0 and type 0. The parsers need vertices to be non-null because
     * addVertex appends to it directly.
     */
    public ReferencePoint() {
        vertices = new ArrayList<>();
    }

    /**
     * The field initializer has already created customFields, so readMap fills that map. The read
     * order must mirror writeToParcel exactly.
     */
    public ReferencePoint(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readDouble();
        this.id = in.readLong();
        this.type = in.readInt();
        this.groupID = in.readLong();
        this.name = in.readString();
        this.contact = in.readString();
        this.useAsAddress = in.readByte() == 1;
        this.vertices = new ArrayList<>();
        in.readTypedList(this.vertices, LatLng.CREATOR);
        in.readMap(this.customFields, String.class.getClassLoader());
    }

    /**
     * Builds a new point from a map position. id stays 0 and groupID stays -1, so values() writes
     * no group_id for it.
     */
    public ReferencePoint(LatLng location, String name, int type, double radius) {
        latitude = location.latitude;
        longitude = location.longitude;
        this.radius = radius;
        this.type = type;
        this.name = name;
        this.contact = "";
        this.useAsAddress = true;
        this.vertices = new ArrayList<>();
    }

    /**
     * Parses the short-key layout ("n", "t", "r", "uaa", "c", "v", "gid"). Each field has its own
     * try, so a missing or mistyped field is logged, keeps its default, and the remaining fields
     * are still read. A missing "uaa" leaves useAsAddress false, unlike the long-key parser.
     */
    public static ReferencePoint getReferencePoint(JSONObject jsonPointObject) {
        ReferencePoint referencePoint = new ReferencePoint();

        try {
            referencePoint.setId(jsonPointObject.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            referencePoint.setName(jsonPointObject.getString("n"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            referencePoint.setType(jsonPointObject.getInt("t"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!jsonPointObject.isNull("x")) {
            try {
                referencePoint.setLongitude(jsonPointObject.getDouble("x"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonPointObject.isNull("y")) {
            try {
                referencePoint.setLatitude(jsonPointObject.getDouble("y"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonPointObject.isNull("r")) {
            try {
                // The radius is read as an integer and then widened to the double field.
                referencePoint.setRadius(jsonPointObject.getInt("r"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            referencePoint.setUseAsAddress(jsonPointObject.getInt("uaa") == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!jsonPointObject.isNull("c")) {
            try {
                referencePoint.setContact(jsonPointObject.getString("c"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keeps only the text between the first "((" and the last "))", splits it on commas, and
        // reads each pair as "x y" with longitude first. For example, "((10 20,30 40))" yields
        // vertices at latitude 20, longitude 10 and latitude 40, longitude 30.
        if (!jsonPointObject.isNull("v")) {
            try {
                String vertexes = jsonPointObject.getString("v");
                if (!vertexes.equals("")) {
                    int firstParenthesis = vertexes.indexOf("((") + 2;
                    int lastParenthesis = vertexes.lastIndexOf("))");
                    String goodParts = vertexes.substring(firstParenthesis, lastParenthesis);
                    String[] vertexList = goodParts.split(",");
                    for (String vertex : vertexList) {
                        String[] coords = vertex.split(" ");
                        LatLng latlong = new LatLng(Double.parseDouble(coords[1]),
                                Double.parseDouble(coords[0]));
                        referencePoint.addVertex(latlong);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonPointObject.isNull("gid")) {
            try {
                referencePoint.setGroupID(jsonPointObject.getLong("gid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return referencePoint;
    }

    /**
     * Builds one database row. insertId=false leaves out the id column. The contact and group_id
     * columns appear only when they carry a value, so those keys may be absent.
     */
    public ContentValues values(Map<String, PoiJsonSchemaItem> jsonSchema, boolean insertId) {
        ContentValues referencePointContentValue = new ContentValues();

        String longi = String.valueOf(longitude).replace(",", ".");
        String latit = String.valueOf(latitude).replace(",", ".");

        if (insertId) {
            referencePointContentValue.put("id", id);
        }

        referencePointContentValue.put("type", type);
        referencePointContentValue.put("name", name);
        referencePointContentValue.put("use_as_address", useAsAddress);
        referencePointContentValue.put("radius", radius);
        // Coordinates are stored as text cut to at most 15 characters. For example,
        // -12.3456789012345678 becomes "-12.34567890123".
        referencePointContentValue.put("x", (longi.length() > 15) ? longi.substring(0, 15) : longi);
        referencePointContentValue.put("y", (latit.length() > 15) ? latit.substring(0, 15) : latit);

        if (!TextUtils.isEmpty(contact)) {
            referencePointContentValue.put("contact", contact);
        }

        if (groupID > -1) {
            referencePointContentValue.put("group_id", groupID);
        }

        // Writes "lng lat" pairs joined by commas, without parentheses; this is the format
        // getReferencePointFromApi parses back. The flag turns true after the first pair, so a
        // comma goes before every later pair.
        if (vertices != null && !vertices.isEmpty()) {

            StringBuilder vertexesStr = new StringBuilder();
            boolean first = false;
            for (LatLng vertex : vertices) {
                if (first) {
                    vertexesStr.append(",");
                } else {
                    first = true;
                }
                vertexesStr
                        .append(vertex.longitude)
                        .append(" ")
                        .append(vertex.latitude);
            }
            referencePointContentValue.put("corners", vertexesStr.toString());
        } else {
            referencePointContentValue.put("corners", "");
        }

        // add custom fields, depending on POI schema definition
        if (!customFields.isEmpty()) {
            // Hand-builds JSON object text. start records the builder length before the field, so
            // a rejected value can cut away its leading comma as well. first becomes true only
            // after a field is kept, which stops a skipped first entry from leaving a stray comma.
            StringBuilder customFieldsStr = new StringBuilder("{");

            boolean first = false;
            for (String key : customFields.keySet()) {
                String value = customFields.get(key);
                // Null or empty values produce no key at all, so {a:"", b:"x"} becomes {"b":"x"}.
                if (value == null || value.isEmpty()) {
                    continue;
                }

                int start = customFieldsStr.length();
                if (first) {
                    customFieldsStr.append(",");
                }

                // Schema types number, integer and boolean are written unquoted after parsing.
                // Every other type, unknown keys, and all fields when there is no schema are
                // written as quoted strings. For example, an integer field "n" with value "7"
                // gives "n":7.
                if (jsonSchema != null) {
                    PoiJsonSchemaItem schemaItem = jsonSchema.get(key);
                    try {
                        // add to JSON without quotes, just number, no "" !!
                        if (schemaItem != null && schemaItem.getType().equals("number")) {
                            double tmp = Double.parseDouble(value);
                            customFieldsStr.append("\"").append(key).append("\":").append(tmp);
                        } else if (schemaItem != null && schemaItem.getType().equals("integer")) {
                            int tmp = Integer.parseInt(value);
                            customFieldsStr.append("\"").append(key).append("\":").append(tmp);
                        } else if (schemaItem != null && schemaItem.getType().equals("boolean")) {
                            // parseBoolean never throws: "TRUE" gives true, and any other text
                            // such as "yes" gives false.
                            boolean tmp = Boolean.parseBoolean(value);
                            customFieldsStr.append("\"").append(key).append("\":").append(tmp);
                        } else {
                            customFieldsStr
                                    .append("\"")
                                    .append(key)
                                    .append("\":")
                                    .append("\"").append(value).append("\"");
                        }
                    } catch (NumberFormatException ignore) {
                        // skip wrong fields
                        ignore.printStackTrace();
                        // Rolls back to start, so an integer field holding "7a" vanishes entirely
                        // and the next field decides its own comma.
                        customFieldsStr.setLength(start);
                        continue;
                    }
                } else {
                    customFieldsStr
                            .append("\"")
                            .append(key)
                            .append("\":\"")
                            .append(value)
                            .append("\"");
                }
                first = true;
            }

            // If every value was empty or rejected, the result is "{}". The column is left out
            // only when the map itself is empty.
            customFieldsStr.append("}");
            referencePointContentValue.put("custom_fields", customFieldsStr.toString());
        }

        return referencePointContentValue;
    }

    /**
     * Elements that cannot be read as objects are logged and skipped, so the list can be shorter
     * than the array.
     */
    public static ArrayList<ReferencePoint> getReferencePointsFromApi(JSONArray json) {
        ArrayList<ReferencePoint> points = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                points.add(getReferencePointFromApi(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return points;
    }

    /**
     * Parses the long-key layout ("name", "type", "radius", "corners", "group_id",
     * "custom_fields"). A missing use_as_address defaults to true, and a missing contact becomes
     * "" through optString.
     */
    public static ReferencePoint getReferencePointFromApi(JSONObject jsonPointObject) {
        ReferencePoint referencePoint = new ReferencePoint();

        try {
            referencePoint.setId(jsonPointObject.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            referencePoint.setName(jsonPointObject.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            referencePoint.setType(jsonPointObject.getInt("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!jsonPointObject.isNull("x")) {
            try {
                referencePoint.setLongitude(jsonPointObject.getDouble("x"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonPointObject.isNull("y")) {
            try {
                referencePoint.setLatitude(jsonPointObject.getDouble("y"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!jsonPointObject.isNull("radius")) {
            try {
                referencePoint.setRadius(jsonPointObject.getInt("radius"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        referencePoint.useAsAddress = jsonPointObject.optInt("use_as_address", 1) == 1;
        referencePoint.contact = jsonPointObject.optString("contact");

        // Reads the bare "lng lat,lng lat" format that values() writes. Each pair is trimmed, and
        // pieces with fewer than two parts are dropped. For example, " 10 20, 30" keeps only the
        // vertex at latitude 20, longitude 10.
        String vertexesStr = jsonPointObject.optString("corners");
        if (!vertexesStr.isEmpty()) {
            String[] vertexList = vertexesStr.split(",");
            for (String vertex : vertexList) {
                String[] coords = vertex.trim().split(" ");
                if (coords.length > 1) {
                    LatLng latlong = new LatLng(Double.parseDouble(coords[1]),
                            Double.parseDouble(coords[0]));
                    referencePoint.addVertex(latlong);
                }
            }
        }

        if (!jsonPointObject.isNull("group_id")) {
            try {
                referencePoint.setGroupID(jsonPointObject.getLong("group_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every value is stored as its toString text, so a JSON number 7 becomes "7" and a nested
        // object becomes its JSON text.
        if (!jsonPointObject.isNull("custom_fields")) {
            try {
                JSONObject customFields = jsonPointObject.getJSONObject("custom_fields");
                for (Iterator<String> keys = customFields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String value = customFields.get(key).toString();
                    referencePoint.customFields.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return referencePoint;
    }

    /**
     * Returns null when the object is null, when "success" is missing or false, or when "data"
     * cannot be read. If a later element fails, the points parsed before it are returned. Elements
     * use the short-key parser.
     */
    public static ArrayList<ReferencePoint> getReferencePointsList(JSONObject jsonObject) {
        ArrayList<ReferencePoint> referencePointArrayList = null;

        if (jsonObject != null && !jsonObject.isNull("success")) {
            try {
                if (jsonObject.getBoolean("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    int length = jsonArray.length();

                    referencePointArrayList = new ArrayList<>();

                    for (int i = 0; i < length; i++) {
                        JSONObject jsonPointObject = jsonArray.getJSONObject(i);
                        ReferencePoint referencePoint = getReferencePoint(jsonPointObject);
                        referencePointArrayList.add(referencePoint);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return referencePointArrayList;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radio) {
        this.radius = radio;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public ArrayList<LatLng> getVertices() {
        return vertices;
    }

    public void setVertices(ArrayList<LatLng> vertices) {
        this.vertices = vertices;
    }

    /**
     * Used only by the two JSON parsers, which append in string order.
     */
    private void addVertex(LatLng vertex) {
        vertices.add(vertex);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isUseAsAddress() {
        return useAsAddress;
    }

    public void setUseAsAddress(boolean useAsAddress) {
        this.useAsAddress = useAsAddress;
    }

    /**
     * Returns only the name, which is null for a point built without one.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field: three doubles, a long, an
     * int, a long, two strings, a byte for the flag, then the vertex list and the map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.radius);
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeLong(this.groupID);
        dest.writeString(this.name);
        dest.writeString(this.contact);
        dest.writeByte((byte) (this.useAsAddress ? 1 : 0));
        dest.writeTypedList(this.vertices);
        dest.writeMap(this.customFields);
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    /**
     * With vertices, the bounds enclose every vertex. Otherwise they enclose points offset by the
     * radius north, east, south and west of the centre. For example, a radius of 50 gives a box
     * about 100 m on each side.
     */
    public LatLngBounds generateBounds() {
        if (vertices != null && !vertices.isEmpty()) {
            LatLngBounds.Builder bi = LatLngBounds.builder();
            for (LatLng vertex : vertices) {
                bi.include(vertex);
            }
            return bi.build();
        } else {
            double r = radius;
            // The negated test also catches NaN as well as zero and negative radii, so the bounds
            // never collapse to a single point.
            if (!(r > 0)) {
                r = 10;
            }
            LatLng center = new LatLng(latitude, longitude);
            return LatLngBounds
                .builder()
                .include(SphericalUtil.computeOffset(center, r, 0))
                .include(SphericalUtil.computeOffset(center, r, 90))
                .include(SphericalUtil.computeOffset(center, r, 180))
                .include(SphericalUtil.computeOffset(center, r, 270))
                .build();
        }
    }

    /**
     * Maps a type code to its drawable icon; unknown codes use the same icon as REFERENCE_POINT.
     */
    public static int getResourceImg(int iconID) {
        switch (iconID) {
            case REFERENCE_POINT:
                return R.drawable.ref0;
            case CHECK_POINT:
                return R.drawable.ref1;
            case CLIENT:
                return R.drawable.ref2;
            case MECHANIC:
                return R.drawable.ref3;
            case PARKING:
                return R.drawable.ref4;
            default:
                return R.drawable.ref0;
        }
    }

}
