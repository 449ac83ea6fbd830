/*
 * Binds a list of TripInformation objects to list rows. getView reuses or inflates a
 * scroll_trip_box_layout row and passes it to the static setTripInfoOnView, which fills the place,
 * time, distance, duration and fuel fields. That binder needs only an Activity and a view holding
 * the same text view ids, so it can be called without an adapter instance. For fuel units, the
 * activity's application context must be a StartrackApp.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;

public class ScrollTripsAdapter extends BaseAdapter{

	Activity 						activity;
	/**
	 * Held by reference, not copied; count, item and id lookups all read it directly.
	 */
	ArrayList<TripInformation>		trips;
	
	public final static int NO_POINT = 0;
	public final static int END_POINT = 1;
	public final static int START_POINT = 2;
	
	public static final int DP_TOP_PADDING = 10;
	
	public ScrollTripsAdapter(Activity activity, ArrayList<TripInformation> trips) {
		this.trips = trips;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return trips.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null here, while getItemId and getView index the list
		// directly.
		if (position < 0 || position >= trips.size()) return null;
		return trips.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the trips' own ids, not their positions.
		return trips.get(position).getTripId();
	}

	public static void setTripInfoOnView(Activity activity, View convertView, TripInformation trip) {
		TextView tripStartPointTV = (TextView) convertView.findViewById(R.id.txtTripFrom);
    	TextView tripEndPointTV = (TextView) convertView.findViewById(R.id.txtTripTo);
    	TextView tripStartTimeTV = (TextView) convertView.findViewById(R.id.txtTripStartTime);
    	TextView tripEndTimeTV = (TextView) convertView.findViewById(R.id.txtTripEndTime);
    	TextView tripDistanceTV = (TextView) convertView.findViewById(R.id.txtTripDistance);
    	TextView tripDurationTV = (TextView) convertView.findViewById(R.id.txtTripDuration);
    	TextView tripGasTV = (TextView) convertView.findViewById(R.id.txtTripGas);

    	tripStartPointTV.setText(trip.getStartPoint());
    	tripEndPointTV.setText(trip.getEndPoint());
    	tripStartTimeTV.setText(DateTool.prettyTimeOfDay(trip.getStartPointDate()));
    	tripEndTimeTV.setText(DateTool.prettyTimeOfDay(trip.getEndPointDate()));
    	tripDistanceTV.setText(trip.getDistance() + " km");
        tripDurationTV.setText(DateTool.prettyShortDuration(trip.getDuration(),activity));
		
    	// set gas used
		if (trip.getFuelConsumption() >= 0) {
			// Reached for zero or more; a negative consumption counts as unknown and shows N/A.
			StartrackApp spApp = ((StartrackApp)(activity.getApplicationContext()));
			// The space separates number and units: 12 with units L gives "12 L", and with no
			// units it stays "12 ".
			String gas = trip.getFuelConsumption() + " ";
			// append the fuel cost units when they are known
			if (spApp.getPreferences() != null && spApp.getPreferences().getFuelUnits() != null) {
				gas = gas + spApp.getPreferences().getFuelUnits();
			}
			tripGasTV.setText(gas);
		} else {
			tripGasTV.setText("N/A");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TripInformation		tripInfo;
	    View trip_view;
		// Reuses a recycled row when the list offers one; otherwise inflates a new row without
		// attaching it, since the list attaches it itself.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        trip_view = inflater.inflate(R.layout.scroll_trip_box_layout, parent, false);
		} else {
			trip_view = convertView;
		}
    	
		// Get trip information
		tripInfo = trips.get(position);

		// All seven fields are set on every call, so a recycled row never shows text left from
		// another trip.
		setTripInfoOnView(activity, trip_view, tripInfo);
        
		return trip_view;
	}
}
