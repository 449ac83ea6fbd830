/*
 * Adapts a list of trips to a ListView, one row per trip, with the trip id as the row id. The
 * row's layout and contents are left to TripListActivity: new rows come from its inflate method,
 * and recycled rows are refilled by its fill method.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import info.obvobex.startrackwebservices.TripListActivity;
import info.obvobex.startrackwebservices.models.TripInformation;

import java.util.ArrayList;

/**
 * The trips of the trips screen, newest first, one trip_layout row each (filled by TripListActivity).
 */
public class TripsListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<TripInformation> trips;

    public TripsListAdapter(Context context, ArrayList<TripInformation> trips) {
        this.context = context;
        // Keeps the caller's list itself, not a copy, so changes made to it show after
        // notifyDataSetChanged.
        this.trips = trips;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return trips.get(position).getTripId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TripInformation trip = trips.get(position);
        if (convertView == null) {
            // Without a recycled row, TripListActivity builds a new one for this trip.
            return TripListActivity.inflateTripItemView(context, trip);
        }
        TripListActivity.fillTripItemView(context, convertView, trip);
        return convertView;
    }
}
