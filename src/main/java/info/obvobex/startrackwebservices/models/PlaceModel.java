/*
 * A reference point extended with the vehicles inside it, held as a list of AssetModel plus a
 * separate counter, and flags telling whether the point data and vertices were filled in.
 * Instances come from an id and name, a ReferencePoint, another PlaceModel or a Parcel; sorting
 * puts places with more vehicles first.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaceModel extends ReferencePoint implements Comparable<PlaceModel>, Parcelable{
	
	/**
	 * addVehicle grows the list and counter together, but setVehiclesInPlace and the
	 * three-argument constructor set the counter alone, so it can exceed the list size.
	 */
	private ArrayList<AssetModel> vehicles;
	private int vehiclesInPlace;
	private boolean refPointInfoLoaded;
	private boolean verticesLoaded;
	
	public static final Parcelable.Creator<PlaceModel> CREATOR = new Parcelable.Creator<PlaceModel>() {
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }
     
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };
	
	public PlaceModel(){
		vehiclesInPlace = 0;
		setId(0);
		setName("");
		refPointInfoLoaded = false;
		setVehiclesInPlace(0);
		vehicles = new ArrayList<>();
	}
	
	public PlaceModel(final long id, final String name){
		setId(id);
		setName(name);
		refPointInfoLoaded = false;
		setVehiclesInPlace(0);
		vehicles = new ArrayList<>();
	}

	public PlaceModel(final long id, final String name, final int vehicles){
		setId(id);
		setName(name);
		refPointInfoLoaded = false;
		setVehiclesInPlace(vehicles);
		this.vehicles = new ArrayList<>();
	}

	/**
	 * Reads the superclass fields, then the counter, two flag bytes and the vehicle list, matching
	 * the order writeToParcel uses.
	 */
	public PlaceModel(final Parcel in){
		super(in);
		vehiclesInPlace = in.readInt();
		refPointInfoLoaded = in.readByte() == 1;
		verticesLoaded = in.readByte() == 1;
		vehicles = new ArrayList<>();
		in.readTypedList(vehicles, AssetModel.CREATOR);
	}
	
	/**
	 * Copies the point's fields into new vertex storage; contact is copied only when non-null, and
	 * customFields are not copied here, unlike setParams.
	 */
	public PlaceModel(final ReferencePoint refPoint){
		latitude = refPoint.latitude;
		longitude = refPoint.longitude;
		radius = refPoint.radius;
		id = refPoint.id;
		type = refPoint.type;
		setGroupID(refPoint.getGroupID());
		name = refPoint.name;
		
		if(refPoint.contact != null){
			contact = refPoint.contact;
		}
		useAsAddress = refPoint.useAsAddress;
		vertices = new ArrayList<>();
		setVerticesLoaded(false);
		if(refPoint.vertices != null){
			// Null vertices leave the flag false and the list empty; three vertices set it true
			// and copy all three.
			setVerticesLoaded(refPoint.vertices.isEmpty() ? false : true);
			vertices.addAll(refPoint.vertices);
		}
		
		refPointInfoLoaded = true;
		setVehiclesInPlace(0);
		vehicles = new ArrayList<>();
	}
	
	@Override
	public void setType(int type){
		this.type = type;
	}

	/**
	 * The vehicles list is shared, not copied: adding through either object grows the same list
	 * while only that object's counter rises.
	 */
	public PlaceModel(final PlaceModel place){
		this((ReferencePoint)place);		
		vehicles = place.vehicles;
		vehiclesInPlace = place.vehiclesInPlace;
		refPointInfoLoaded = place.refPointInfoLoaded;
		verticesLoaded = place.verticesLoaded;
	}
	
	/**
	 * Refreshes the point data in place while keeping vehicles and counter; customFields gains or
	 * overwrites refPoint's keys and keeps any others.
	 */
	public void setParams(final ReferencePoint refPoint){
		latitude = refPoint.latitude;
		longitude = refPoint.longitude;
		radius = refPoint.radius;
		id = refPoint.id;
		type = refPoint.type;
		setGroupID(refPoint.getGroupID());
		name = refPoint.name;
		
		if(refPoint.contact != null){
			contact = refPoint.contact;
		}
		useAsAddress = refPoint.useAsAddress;
		vertices = new ArrayList<>();
		setVerticesLoaded(false);
		if(refPoint.vertices != null){
			setVerticesLoaded(refPoint.vertices.isEmpty() ? false : true);
			vertices.addAll(refPoint.vertices);
		}
		
		refPointInfoLoaded = true;
		customFields.putAll(refPoint.customFields);
	}

	public void addVehicle(final AssetModel vehicle){
		if(vehicle != null){
			vehiclesInPlace++;
			vehicles.add(vehicle);
		}
	}

	public int getVehiclesInPlace() {
		return vehiclesInPlace;
	}

	public void setVehiclesInPlace(int vehiclesInPlace) {
		this.vehiclesInPlace = vehiclesInPlace;
	}
	
	public boolean isInfoLoaded(){
		return refPointInfoLoaded;
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so collections do not use it; it compares
	 * ids only and throws NullPointerException for a null place.
	 */
	public boolean equals(final PlaceModel place){
		return this.id == place.id;
	}
	
	@Override
	public String toString(){
		// Id 7, name Depot, type 2 gives "7-Depot-2".
		return this.id + "-" + this.name + "-" + this.type;
	}

	@Override
	public int compareTo(PlaceModel another) {
		// Arguments are swapped for descending order: a place holding 5 vehicles sorts before one
		// holding 2.
		return Integer.compare(another.getVehiclesInPlace(), this.getVehiclesInPlace());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setVerticesLoaded(final boolean verticesLoaded){
		this.verticesLoaded = verticesLoaded;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(vehiclesInPlace);
		dest.writeByte((byte) (refPointInfoLoaded ? 1 : 0));
		dest.writeByte((byte)(verticesLoaded ? 1 : 0));
		dest.writeTypedList(vehicles);
	}
}
