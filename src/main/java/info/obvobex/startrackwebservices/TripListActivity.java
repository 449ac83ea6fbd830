/*
 * Shows the most recent trips of either an asset or a driver, depending on the "entity" extra.
 * onCreate reads the extras, sets up the toolbar and starts a background task that fetches up to
 * TRIPS_TO_DOWNLOAD trips for the matching id. The task is kept in cancelableTasks so that
 * onDestroy can cancel it. When trips arrive, the task fills the ListView, sets the month header
 * and builds a calendar strip over the trips' date range. Tapping a row opens TripProfileActivity
 * with the same extras plus the chosen trip. The static helpers build or fill a single trip row so
 * that other code can reuse the layout.
 */
package info.obvobex.startrackwebservices;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import info.obvobex.startrackwebservices.adapters.TripsListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.widgets.CalendarDaysCustomAdapter;
import info.obvobex.startrackwebservices.widgets.CalendarScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class TripListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Number of trips requested per load; both API calls in doInBackground receive it as their
     * count argument.
     */
    public static final int TRIPS_TO_DOWNLOAD = 50;
    private StartrackApp app;
    private AssetDriver driver;
    private AssetModel asset;
    private String vehicleName;
    /**
     * Decides whether trips are loaded by asset or by driver; it is read from the "entity" extra
     * and passed on unchanged when a trip is opened.
     */
    private StartrackApp.TripEntities entity;
    /**
     * Assigned in onPostExecute, at the same point where the click listener is attached, so it is
     * set before onItemClick can run.
     */
    private ListView listView;
    /**
     * Tasks started by this screen; onDestroy drains and cancels them so that a late result is not
     * applied to the screen's views.
     */
    private final LinkedList<AsyncTask> cancelableTasks = new LinkedList<AsyncTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (StartrackApp) getApplicationContext();

        setContentView(R.layout.trips_list_layout);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            asset = extras.getParcelable("asset");
            driver = extras.getParcelable("driver");

            // Falls back to an empty subtitle when no title extra is given.
            vehicleName = extras.getString("title", "");
            entity = (StartrackApp.TripEntities) extras.getSerializable("entity");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.trips_upper);
            actionBar.setSubtitle(vehicleName);

        }

        TextView txtSelectedDate = findViewById(R.id.txtSelectedDate);

        // Picks the id from the same entity value that doInBackground branches on, so the id
        // matches the API call made for it.
        long entityId = (entity == StartrackApp.TripEntities.ASSET_ENTITY) ? asset.getId() : driver.getId();
        // Position 0 means no row is preselected; the selection branch in onPostExecute runs only
        // for positive positions.
        GetTripsListAndAddListAdapterTask task = new GetTripsListAndAddListAdapterTask(0, txtSelectedDate);
        cancelableTasks.add(task.execute(entityId));


    }

    /**
     * Inflates a new trip row with no parent and fills it, for callers that need a standalone view
     * rather than a recycled one.
     */
    public static View inflateTripItemView(Context context, TripInformation trip) {

        View convertView;
        convertView = View.inflate(context, R.layout.trip_layout, null);

        fillTripItemView(context, convertView, trip);

        return convertView;
    }

    /**
     * Binds one trip to a trip_layout view; it is public and static so list adapters can call it
     * on recycled rows, which is why every field, the icon included, is set on each call.
     */
    public static void fillTripItemView(Context context, View convertView, TripInformation trip) {

        StartrackApp app = (StartrackApp) context.getApplicationContext();

        TextView txtTripFrom = convertView.findViewById(R.id.txtTripFrom);
        TextView txtTripTo = convertView.findViewById(R.id.txtTripTo);
        TextView txtTripDate = convertView.findViewById(R.id.txtTripDate);
        TextView txtTripHour = convertView.findViewById(R.id.txtTripHour);
        TextView txtTripDistance = convertView.findViewById(R.id.txtTripDistance);
        TextView txtTripDuration = convertView.findViewById(R.id.txtTripDuration);
        TextView txtTripGas = convertView.findViewById(R.id.txtTripGas);

        txtTripFrom.setText(trip.getStartPoint());
        txtTripTo.setText(trip.getEndPoint());


        // Trip start times are in seconds, so they are cast to long and multiplied by 1000 for
        // Date; for example, 90 s becomes 90000 ms, with the multiplication done in long
        // arithmetic.
        txtTripDate.setText(DateTool.prettyDay(new Date(), new Date(((long) trip.getStartPointDate()) * 1000), context).toUpperCase(Locale.getDefault()));
        txtTripHour.setText(DateTool.prettyTimeOfDay((long) trip.getStartPointDate()));
        txtTripDistance.setText(trip.getDistance() + " km");


        txtTripDuration.setText(DateTool.prettyShortDuration(trip.getDuration(), context));
        // A negative fuel value shows "N/A"; zero and above are printed with the unit, so 12.5
        // with unit "L" gives "12.5 L", and with no unit set it gives "12.5 " with a trailing
        // space.
        if (trip.getFuelConsumption() >= 0) {

            String fuelUnit = " ";
            if (app.getPreferences().getFuelUnits() != null) {
                fuelUnit = " " + app.getPreferences().getFuelUnits();
            }
            txtTripGas.setText(trip.getFuelConsumption() + fuelUnit);

        } else {
            txtTripGas.setText("N/A");

        }


        AppCompatImageView imgTrackingType = convertView.findViewById(R.id.imgTrackingType);
        // The GPS icon is set first as the default, so a recycled row that last showed trip type 1
        // does not keep the antenna icon.
        imgTrackingType.setImageResource(R.drawable.ic_gps_fixed_black_24dp);

        if (trip.getTripType() == 1) {
            imgTrackingType.setImageResource(R.drawable.ic_settings_input_antenna_black_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Treats the toolbar Up arrow like the back key and returns to the previous
                // screen.
                onBackPressed();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {


        // Removing each task while cancelling it empties the list, so a second pass does nothing;
        // a cancelled AsyncTask skips onPostExecute, and cancel(true) may interrupt the running
        // call.
        while (!cancelableTasks.isEmpty()) {
            AsyncTask task = cancelableTasks.remove();
            task.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Fetches trips off the main thread, then builds the list, header and calendar from them;
     * position is the row to preselect once data arrives, clamped to the list size.
     */
    class GetTripsListAndAddListAdapterTask extends AsyncTask<Long, Integer, ArrayList<TripInformation>> {
        int position;
        TextView dateView;


        public GetTripsListAndAddListAdapterTask(int position, TextView dateView) {
            this.position = position;
            this.dateView = dateView;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the list while loading; onPostExecute reverses this only
            // when trips were returned.
            findViewById(R.id.loadingTripList).setVisibility(View.VISIBLE);
            findViewById(R.id.lstTrips).setVisibility(View.INVISIBLE);
        }


        @Override
        protected ArrayList<TripInformation> doInBackground(Long... ids) {

            // An entity other than the two known values yields null, which onPostExecute treats
            // like an empty list.
            if (entity == StartrackApp.TripEntities.ASSET_ENTITY) {

                return app.getApi().getTripsList(ids[0], TRIPS_TO_DOWNLOAD);

            } else if (entity == StartrackApp.TripEntities.DRIVER_ENTITY) {
                return app.getApi().getTripsByDriver(ids[0], TRIPS_TO_DOWNLOAD);
            }
            return null;

        }

        @Override
        protected void onPostExecute(ArrayList<TripInformation> tripsArray) {
            // A null or empty result keeps the list hidden.
            if (tripsArray != null && !tripsArray.isEmpty()) {
                listView = findViewById(R.id.lstTrips);
                TextView txtSelectedDate = findViewById(R.id.txtSelectedDate);
                // The header first shows the month and year of the first trip's end time,
                // converted from seconds to milliseconds.
                txtSelectedDate.setText(DateTool.prettyMonthYear(tripsArray.get(0).getEndPointDate() * 1000L, app));

                findViewById(R.id.loadingTripList).setVisibility(View.GONE);
                listView.setAdapter(new TripsListAdapter(TripListActivity.this, tripsArray));
                // Setting both a zero divider height and a null divider removes the separators
                // between rows.
                listView.setDividerHeight(0);
                listView.setDivider(null);

                findViewById(R.id.lstTrips).setVisibility(View.VISIBLE);
                findViewById(R.id.tripCalendar).setVisibility(View.VISIBLE);
                findViewById(R.id.txtLastTripsTitle).setVisibility(View.VISIBLE);

                listView.setOnItemClickListener(TripListActivity.this);

                // Clamp example: a requested position of 60 with 50 trips becomes 49, the last
                // index, and the header then follows that trip's month.
                if (position > 0) {
                    if (position >= tripsArray.size()) {
                        position = tripsArray.size() - 1;
                    }
                    listView.setSelection(position);
                    txtSelectedDate.setText(DateTool.prettyMonthYear(tripsArray.get(position).getEndPointDate() * 1000L, app));
                    ((TripsListAdapter) listView.getAdapter()).notifyDataSetChanged();

                }


                // Treats the list as newest first: the earliest bound is the last trip's start and
                // the latest bound is the first trip's end, both converted from seconds.
                Date minDate = new Date(tripsArray.get(tripsArray.size() - 1).getStartPointDate() * 1000L);
                Date maxDate = new Date(tripsArray.get(0).getEndPointDate() * 1000L);


                LinearLayout calendarList = findViewById(R.id.calendarList);
                CalendarScrollView calendarScroll = findViewById(R.id.calendarScroll);

                // The adapter is not stored in a field; its constructor receives the scroll view,
                // list, trips, start position and header it works with.
                new CalendarDaysCustomAdapter(minDate, maxDate, calendarScroll, calendarList, app, position, listView, tripsArray, txtSelectedDate);


            }


        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("TRIPS", "item clicked: " + position);
        // Reads the trip from the list's adapter at the clicked position and passes it on with the
        // same asset, driver, title and entity extras this screen received.
        TripInformation clickedItem = (TripInformation) listView.getAdapter().getItem(position);
        Intent intent = new Intent(this, TripProfileActivity.class);
        intent.putExtra("asset", asset);
        intent.putExtra("driver", driver);
        intent.putExtra("title", vehicleName);
        intent.putExtra("entity", entity);
        intent.putExtra("trip", clickedItem);
        intent.putExtra("position", position);
        startActivity(intent);
    }

}
