/*
 * Lets the user name and save a circular or polygonal reference point shown on a map, with
 * optional contact details and, when the app holds geofence groups, a required group. onCreate
 * reads the shape from the launching intent, asks for the map asynchronously and wires the form.
 * onMapReady positions the camera and registers onMapLoaded, which then zooms to the shape and
 * draws it. Colors come from the chosen group, a gray default or the type spinner. Saving builds a
 * ReferencePoint and StoreReferencePointTask sends it through the app's API, returning RESULT_OK
 * on success, while onDestroy cancels any task still listed in cancelableTasks.
 */
package info.obvobex.startrackwebservices;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter;
import info.obvobex.startrackwebservices.adapters.GeofenceGroupListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.GeofenceGroup;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.util.PermissionUtils;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The activity is its own map-ready, map-loaded and click listener, so a single onClick serves
 * both the add-contact and save buttons and tells them apart by view id.
 */
public class SaveReferencePointActivity extends AppCompatActivity implements GoogleMap.OnMapLoadedCallback, View.OnClickListener, OnMapReadyCallback {

    /**
     * Padding in pixels kept around the polygon bounds when the camera is fitted to them in
     * onMapLoaded.
     */
    private static final int PADDING = 20;
    /**
     * Circle radius in meters, read only for shape type 0 (default 20); for polygons it stays 0.
     */
    private int radius;
    private float zoom;
    /**
     * Stays null until onMapReady runs, so callers that draw before then must check it first, as
     * changeGeofenceGroup and the spinner listener do.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    private LatLng location;
    private Circle mCircle;
    private Polygon mPolygon;
    private LatLngBounds bounds;

    /**
     * Polygon vertices taken from the points_extra serializable; they are used both for drawing
     * and for the polygon save request.
     */
    private ArrayList<LatLng> points;

    private EditText edtName, edtContact;
    private Button btnSaveRefPoint;
    private ImageButton btnAddContact;

    private Spinner spinRefPointType;
    private Switch switchUseAsAddress;

    private int[] rpStrokeColors, rpFillColors;
    private StartrackApp app;
    private TextView geofenceGroupTextView;
    private ImageButton changeGroupButton;
    private GeofenceGroup geofenceGroup;
    /**
     * needsGroup is true only in group mode, and hasGroup becomes true once a group is chosen;
     * saving is refused while needsGroup is true and hasGroup is false.
     */
    private boolean needsGroup;
    private boolean hasGroup;
    private Button assignButton;
    /**
     * 0 selects a circle and 1 a polygon; any other value matches neither branch, so nothing is
     * drawn and no shape-specific extras are read.
     */
    private int shapeType;
    /**
     * Copy of the incoming location that onMapReady uses for the first camera position, before
     * onMapLoaded animates to the shape.
     */
    private LatLng position;

    private static final int PICK_CONTACT_REQUEST = 0;

    private static final int REQUEST_READ_CONTACTS = 1;
    /**
     * Every AsyncTask started here is added to this list; each task removes itself in
     * onPostExecute, and onDestroy cancels whatever is left.
     */
    LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_reference_point);

        app = (StartrackApp) getApplication();

        // Default result, so leaving by back or the home arrow reports RESULT_CANCELED; only a
        // successful save replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Both arrays are indexed by the type spinner's position when no group colors the shape,
        // so each needs at least as many entries as the spinner has items.
        rpStrokeColors = getResources().getIntArray(R.array.rp_stroke_colors);
        rpFillColors = getResources().getIntArray(R.array.rp_fill_colors);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Location, shape and zoom are read only when extras exist; the zoom falls back to 16 and
        // the shape type to 0.
        if(getIntent().getExtras()!=null) {
            location = (LatLng) getIntent().getExtras().get("location_extra");
            shapeType = getIntent().getExtras().getByte("reference_point_type_extra", (byte) 0);
            zoom = getIntent().getExtras().getFloat("zoom_extra", 16);

            position = new LatLng(location.latitude, location.longitude);
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView2);
            // The map arrives later in onMapReady; nothing can be drawn until then.
            mapFragment.getMapAsync(this);

            if (shapeType == 0) {
                radius = getIntent().getExtras().getInt("radius_extra", 20);
            } else if (shapeType == 1) {
                bounds = (LatLngBounds) getIntent().getExtras().getParcelable("bounds_extra");
                points = (ArrayList<LatLng>) getIntent().getExtras().getSerializable("points_extra");
            }
        }

        // Reference Point Details
        edtName = findViewById(R.id.edtRefPointName);
        edtContact = findViewById(R.id.edtRefPointContact);

        spinRefPointType = findViewById(R.id.spinRefPointType);

        switchUseAsAddress = findViewById(R.id.switchUseAsAddress);
        // Add Contact Button
        btnAddContact = findViewById(R.id.btnAddContact);
        // Save Button
        btnSaveRefPoint = findViewById(R.id.btnSaveReferencePoint);
        btnAddContact.setOnClickListener(this);
        btnSaveRefPoint.setOnClickListener(this);

        // A non-null group list switches the form into group mode: the type spinner is hidden and
        // the group row is shown instead.
        if (app.getGeofenceGroups() != null){

            needsGroup = true;
            hasGroup = false;

            spinRefPointType.setVisibility(View.GONE);
            findViewById(R.id.groupLayout).setVisibility(View.VISIBLE);

            geofenceGroupTextView = findViewById(R.id.txtGeofenceGroup);
            changeGroupButton = findViewById(R.id.btnChangeGeofenceGroup);
            ImageButton addGroupButton = findViewById(R.id.btnAddGeofenceGroup);
            assignButton = findViewById(R.id.btnAssignGeofenceGroup);

            geofenceGroupTextView.setText(R.string.no_group);
            geofenceGroupTextView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

            // The button for creating a new group is shown only when the user's preferences grant
            // the POI groups permission.
            if (!app.getPreferences().getPoiGroupsPermission()){
                addGroupButton.setVisibility(View.GONE);
            }else {

                addGroupButton.setOnClickListener(new View.OnClickListener() {

                    // Lives on the listener object, so the color survives between the create
                    // dialog and its color-picker dialog; it is reset to the first palette color
                    // each time the create dialog opens.
                    int newColor;

                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(SaveReferencePointActivity.this);
                        builder.setTitle(R.string.create_geofence_group);

                        View view = View.inflate(SaveReferencePointActivity.this, R.layout.create_geofence_group, null);
                        builder.setView(view);

                        final TextInputEditText nameEditText = view.findViewById(R.id.edtName);
                        Button colorButton = view.findViewById(R.id.btnColor);
                        final ImageView imageView = view.findViewById(R.id.imgColor);

                        final int[] colors = getResources().getIntArray(R.array.geofence_groups_colors);
                        newColor = colors[0];

                        imageView.setColorFilter(newColor);

                        View.OnClickListener colorListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(SaveReferencePointActivity.this);
                                builder1.setTitle(R.string.select_color);

                                LayoutInflater inflater = getLayoutInflater();
                                View inflaterView = inflater.inflate(R.layout.change_color_dialog, null);
                                final GridView gridView = inflaterView.findViewById(R.id.gridView);
                                // The adapter receives the current color as "#RRGGBB": the mask
                                // drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
                                ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(SaveReferencePointActivity.this, colors, String.format("#%06X", (0xFFFFFF & newColor)));
                                gridView.setAdapter(colorPickerAdapter);

                                builder1.setView(inflaterView);
                                builder1.setNeutralButton(R.string.cancel, null);

                                final AlertDialog dialog = builder1.create();
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        ColorPickerAdapter adapter = (ColorPickerAdapter) gridView.getAdapter();
                                        adapter.setSelected(position);
                                        newColor = adapter.getSelectedColor();
                                        imageView.setColorFilter(newColor);

                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                        };

                        colorButton.setOnClickListener(colorListener);
                        imageView.setOnClickListener(colorListener);

                        // A listener with an empty body is set here and replaced after show(),
                        // because the default button handler dismisses the dialog; the replacement
                        // keeps it open while validation fails.
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setNeutralButton(R.string.cancel, null);
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // getButton only returns the button once the dialog is shown, which is why
                        // this line has to follow show().
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                nameEditText.setError(null);
                                String name = nameEditText.getText().toString().trim();

                                // Names are compared after trimming and with case kept, so "Home "
                                // clashes with "Home" but "home" does not; this check runs before
                                // the empty-name check.
                                for (GeofenceGroup group: app.getGeofenceGroups()){

                                    if (group.name.trim().equals(name)){
                                        nameEditText.setError(getString(R.string.duplicated_name));
                                        return;
                                    }
                                }

                                if (name.isEmpty()){
                                    Toast.makeText(SaveReferencePointActivity.this, R.string.write_a_name, Toast.LENGTH_LONG).show();
                                } else {

                                    dialog.dismiss();
                                    // execute returns the task itself, which is stored so
                                    // onDestroy can cancel it; the color is sent in the same
                                    // "#RRGGBB" form used for the picker.
                                    cancelableTasks.add(new CreateGeofenceGroupTask().execute(name, String.format("#%06X", (0xFFFFFF & newColor))));
                                }
                            }
                        });
                    }
                });
            }

            // Starts in the no-group state: the assign button is visible, the group label is
            // hidden, and any drawn shape turns gray.
            changeGeofenceGroup(null);

            // One listener is shared by the change button, the assign button and the group label,
            // so all three open the same selection list.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(SaveReferencePointActivity.this);
                    builder.setTitle(R.string.select_geofence_group);
                    final ListView listView = new ListView(SaveReferencePointActivity.this);
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Converts 10 dp to pixels so the list's margin scales with screen density.
                    int margin = (int) ImageHelper.dpToPx(10, SaveReferencePointActivity.this);
                    marginLayoutParams.setMargins(margin, margin, margin, margin);
                    listView.setLayoutParams(marginLayoutParams);
                    listView.setAdapter(new GeofenceGroupListAdapter(SaveReferencePointActivity.this, app.getGeofenceGroups()));

                    builder.setView(listView);

                    final AlertDialog listDialog = builder.create();

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            listDialog.dismiss();

                            // The item comes from the adapter built on the app's group list, so it
                            // is an instance held in that shared list.
                            GeofenceGroup geofenceGroup = (GeofenceGroup) listView.getAdapter().getItem(position);
                            changeGeofenceGroup(geofenceGroup);
                        }
                    });

                    listDialog.show();
                }
            };

            changeGroupButton.setOnClickListener(listener);

            assignButton.setOnClickListener(listener);

            geofenceGroupTextView.setOnClickListener(listener);

        }else {
            spinRefPointType.setVisibility(View.VISIBLE);
            findViewById(R.id.groupLayout).setVisibility(View.GONE);

            spinRefPointType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The map may not be ready yet; onMapLoaded draws the shape then
                    if (mMap == null) {
                        return;
                    }
                    // Redraws so the circle or polygon picks up the fill and stroke colors for the
                    // newly selected type.
                    if (shapeType == 0) {
                        drawCircle();
                    } else if (shapeType == 1) {
                        drawPolygon();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Falls back to the first type so the color arrays are always indexed with a
                    // valid position.
                    spinRefPointType.setSelection(0, true);
                }
            });
        }

        // Sets a static map image as the background. Measured sizes are known only after layout,
        // so the request is built in a global layout listener that removes itself on its first
        // call and therefore runs once.
        final ImageView mapBackground = findViewById(R.id.imgStaticMap);
        ViewTreeObserver viewTreeObserver = mapBackground.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
                // the deprecated removeGlobalOnLayoutListener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mapBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mapBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Uses the image view's measured height as the span that should just hold the
                // circle's diameter.
                int zoomLevel = calculateZoomLevel(mapBackground.getMeasuredHeight(), radius);

                String url = "http://maps.googleapis.com/maps/api/staticmap?center=" + location.latitude
                        + "," + location.longitude + "&zoom=" + zoomLevel + "&size=" + mapBackground.getMeasuredWidth()
                        + "x" + mapBackground.getMeasuredHeight() + "&key=" + getString(R.string.static_map_key_release);

                // Picasso fetches the image asynchronously and puts it into the view once it
                // arrives.
                Picasso.get().load(url).into(mapBackground);
            }
        });
    }

    /**
     * Starts at zoom 1 with the equator length divided by 512 pixels and halves the
     * meters-per-pixel for each level until the given pixel span covers no more than the diameter.
     * For example, a height of 400 and a radius of 1000 need at most 5 m/px; 14 halvings bring
     * 78271.5 down to about 4.8, so the result is 15. With a radius of 20 the loop reaches 21,
     * which is capped at 20. A height of 0 or less never enters the loop and gives 1, while a
     * radius of 0 keeps halving until the double underflows to zero and then also ends capped at
     * 20.
     */
    private int calculateZoomLevel(int screenHeight, int radius) {
        double equatorLength = 40075004; // in meters
        double widthInPixels = screenHeight;
        double metersPerPixel = equatorLength / 512;
        int zoomLevel = 1;
        while ((metersPerPixel * widthInPixels) > (radius * 2)) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        Log.d("ZOOMLEVEL", "zoom: " + zoomLevel);
        return zoomLevel < 20 ? zoomLevel : 20;
    }

    /**
     * Updates the group row and recolors the shape on the map. A null group shows the unassigned
     * state in gray; a real group is stored for drawing and saving and marks the form as having a
     * group.
     */
    private void changeGeofenceGroup(GeofenceGroup group){

        if (group == null){

            geofenceGroupTextView.setText(R.string.no_group);
            geofenceGroupTextView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

            if (mMap != null){
                if (shapeType == 0){
                    drawGrayCircle();
                } else if (shapeType == 1){
                    drawGrayPolygon();
                }
            }

            assignButton.setVisibility(View.VISIBLE);
            changeGroupButton.setVisibility(View.GONE);
            geofenceGroupTextView.setVisibility(View.GONE);

        } else {

            // Color.parseColor accepts strings such as "#RRGGBB", the form CreateGeofenceGroupTask
            // sends; any string it rejects throws IllegalArgumentException here.
            int color = Color.parseColor(group.color);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The black tack icon is decoded as ARGB_8888 and tinted with the group color, then
            // shown to the left of the group name.
            Bitmap loadedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tack_black, options);
            Bitmap coloredBitmap = ImageHelper.applyColorFilter(loadedBitmap, color);
            Drawable drawable = new BitmapDrawable(getResources(), coloredBitmap);

            geofenceGroupTextView.setText(group.name);
            geofenceGroupTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            geofenceGroup = group;
            hasGroup = true;

            if (mMap != null){
                if (shapeType == 0){
                    drawCircle();
                } else if (shapeType == 1){
                    drawPolygon();
                }
            }

            assignButton.setVisibility(View.GONE);
            changeGroupButton.setVisibility(View.VISIBLE);
            geofenceGroupTextView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Draws the unassigned circle in dark gray. Any earlier circle is removed first so only one
     * stays on the map.
     */
    private void drawGrayCircle(){

        if (mCircle != null){
            mCircle.remove();
            mCircle = null;
        }

        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(location)
                .radius(radius)
                .strokeWidth(3);

        int projectColor = ContextCompat.getColor(this, R.color.v3_darkgray);
        // Alpha 100 of 255 makes the fill about 39 percent opaque, and the stroke at 200 about 78
        // percent.
        int fillColor = Color.argb(100, Color.red(projectColor), Color.green(projectColor), Color.blue(projectColor));
        int strokeColor = Color.argb(200, Color.red(projectColor), Color.green(projectColor), Color.blue(projectColor));

        circleOptions.fillColor(fillColor)
                .strokeColor(strokeColor);

        mCircle = mMap.addCircle(circleOptions);

    }

    /**
     * In group mode with no group chosen, this hands off to the gray circle. Otherwise it uses the
     * group color at the same alphas as the gray version, or, outside group mode, the colors
     * indexed by the spinner position.
     */
    private void drawCircle(){

        if (geofenceGroup == null && app.getGeofenceGroups() != null) {
            drawGrayCircle();
            return;
        }

        if (mCircle != null){
            mCircle.remove();
            mCircle = null;
        }

        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(location)
                .radius(radius)
                .strokeWidth(3);

        if (geofenceGroup != null){

            int groupColor = Color.parseColor(geofenceGroup.color);
            int fillColor = Color.argb(100, Color.red(groupColor), Color.green(groupColor), Color.blue(groupColor));
            int strokeColor = Color.argb(200, Color.red(groupColor), Color.green(groupColor), Color.blue(groupColor));

            circleOptions.fillColor(fillColor)
                    .strokeColor(strokeColor);

        } else {

            int selectedItemPosition = spinRefPointType.getSelectedItemPosition();

            circleOptions.fillColor(rpFillColors[selectedItemPosition])
                    .strokeColor(rpStrokeColors[selectedItemPosition]);
        }

        mCircle = mMap.addCircle(circleOptions);
    }

    private void drawGrayPolygon(){

        if (geofenceGroup == null && app.getGeofenceGroups() != null) {
            drawGrayPolygon();
            return;
        }

        if (mPolygon != null){
            mPolygon.remove();
            mPolygon = null;
        }

        // The vertices are added in the order they arrived in points_extra, and the polygon gets
        // the same gray alphas and 3 px stroke as the gray circle.
        PolygonOptions polygonOptions = new PolygonOptions();

        polygonOptions.addAll(points);

        int projectColor = ContextCompat.getColor(this, R.color.v3_darkgray);
        int fillColor = Color.argb(100, Color.red(projectColor), Color.green(projectColor), Color.blue(projectColor));
        int strokeColor = Color.argb(200, Color.red(projectColor), Color.green(projectColor), Color.blue(projectColor));

        polygonOptions.fillColor(fillColor);
        polygonOptions.strokeColor(strokeColor);

        polygonOptions.strokeWidth(3);

        mPolygon = mMap.addPolygon(polygonOptions);

    }

    /**
     * Replaces any earlier polygon. Its colors come from the group when one is set, and otherwise
     * from the arrays indexed by the spinner position.
     */
    private void drawPolygon(){

        if (mPolygon != null){
            mPolygon.remove();
            mPolygon = null;
        }

        PolygonOptions polygonOptions = new PolygonOptions();

        polygonOptions.addAll(points);

        if (geofenceGroup != null){

            int groupColor = Color.parseColor(geofenceGroup.color);
            int fillColor = Color.argb(100, Color.red(groupColor), Color.green(groupColor), Color.blue(groupColor));
            int strokeColor = Color.argb(200, Color.red(groupColor), Color.green(groupColor), Color.blue(groupColor));

            polygonOptions.fillColor(fillColor);
            polygonOptions.strokeColor(strokeColor);
        } else {

            int selectedItemPosition = spinRefPointType.getSelectedItemPosition();

            polygonOptions.fillColor(rpFillColors[selectedItemPosition]);
            polygonOptions.strokeColor(rpStrokeColors[selectedItemPosition]);
        }

        polygonOptions.strokeWidth(3);

        mPolygon = mMap.addPolygon(polygonOptions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // The toolbar's up arrow behaves like back, so the result stays RESULT_CANCELED unless a
        // save has already succeeded.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onMapReady registers it and the map has finished loading. It zooms to fit the
     * shape and then draws it.
     */
    @Override
    public void onMapLoaded() {

        if (shapeType == 0) {

            // The zoom is worked out from the map view's layout height; a MATCH_PARENT or
            // WRAP_CONTENT height is negative, so calculateZoomLevel skips its loop and returns 1.
            ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, calculateZoomLevel(params.height, radius)));
            drawCircle();
        } else if (shapeType == 1) {
            if (bounds != null) {
                // Fits the camera to the polygon's bounds with PADDING pixels on every side;
                // without bounds the camera stays where onMapReady put it.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, PADDING));
            }
            if(points!=null) {
                drawPolygon();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Cancel all possible running tasks created by this activity
        while (!cancelableTasks.isEmpty()){
            // cancel(true) may interrupt the background work, and a task cancelled this way does
            // not run onPostExecute.
            cancelableTasks.remove().cancel(true);
        }

        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Only the contacts request is handled; if the first permission is granted the picker
        // opens at once, and a denial does nothing.
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Reading contacts needs READ_CONTACTS; the picker opens right away when it is granted,
        // and otherwise after the permission result arrives in onRequestPermissionsResult.
        if (view.getId() == btnAddContact.getId()) {
            // Get contacts
            if (ContextCompat.checkSelfPermission(SaveReferencePointActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // already allowed
                pickContact();
            } else {
                // request permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    // explain why the permission is needed before asking again
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.permission_needed);
                    builder.setMessage(getString(R.string.read_contacts_permission_needed));
                    builder.setPositiveButton(R.string.ok, null);
                    // The permission request runs in the dismiss listener, so any way of closing
                    // the rationale dialog, whether OK, back or tapping outside, goes on to the
                    // system prompt.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(SaveReferencePointActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                        }
                    });
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                }
            }
        }else if (view.getId() == btnSaveRefPoint.getId()){
            // The name check comes first, so a blank name shows its field error even when a group
            // is still missing.
            if (edtName.getText().toString().trim().isEmpty()){
                edtName.setError(getResources().getString(R.string.enter_name_error));
            }else {

                if (needsGroup && !hasGroup){
                    Toast.makeText(this, R.string.error_assign_group, Toast.LENGTH_LONG).show();
                    return;
                }

                ReferencePoint referencePoint = null;
                String name = edtName.getText().toString().trim();
                String contact = edtContact.getText().toString().trim();
                // In group mode the spinner is hidden but still supplies its current position as
                // the type.
                int type = spinRefPointType.getSelectedItemPosition();
                boolean isUsedAsAddress = switchUseAsAddress.isChecked();

                // A circle carries its radius; a polygon is sent with its vertex list, and the
                // server call for it gets a radius of 0.
                if (shapeType == 0){
                    referencePoint = new ReferencePoint(location, name, type, radius);
                    referencePoint.setContact(contact);
                    referencePoint.setUseAsAddress(isUsedAsAddress);
                } else if (shapeType == 1){
                    // We are creating the new ReferencePoint for the polygon without a radius!
                    referencePoint = new ReferencePoint(location, name, type, 0.0);
                    referencePoint.setContact(contact);
                    referencePoint.setUseAsAddress(isUsedAsAddress);
                    referencePoint.setVertices(points);

                }

                // The returned task is tracked so onDestroy can cancel it if the activity goes
                // away mid-save.
                cancelableTasks.add(new StoreReferencePointTask().execute(referencePoint));
            }
        }
    }

    /**
     * Opens the system contact picker; the chosen contact's URI comes back in onActivityResult
     * under PICK_CONTACT_REQUEST.
     */
    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {

            // Builds "name: phones - emails", leaving out empty parts and their separators; with
            // name N, phones P and no emails the text is "N: P", and with emails only it is "N:
            // E".
            ContactInfo info = getContactInfo(data);
            String addressBookContact = "";
            if(!info.getName().isEmpty()) {
                addressBookContact += info.getName();
                if(!info.getPhones().isEmpty() || !info.getEmails().isEmpty())
                    addressBookContact += ": ";
            }
            if(!info.getPhones().isEmpty()) {
                addressBookContact += info.getPhones();
                if(!info.getEmails().isEmpty())
                    addressBookContact += " - ";
            }
            if(!info.getEmails().isEmpty())
                addressBookContact += info.getEmails();

            edtContact.setText(addressBookContact);
        }
        // Any other request code or result is left to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Reads the picked contact's display name, then queries the phone and email tables by contact
     * id. The values are joined with ", " into ContactInfo, and a null cursor gives three empty
     * strings.
     */
    public ContactInfo getContactInfo(Intent intent){
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(intent.getData(), null, null, null, null);
        StringBuilder phones = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        String name = "";
        if (cur != null) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed, and the phone table is queried
                // only when it is above 0.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    if (pCur != null) {
                        while (pCur.moveToNext()) {
                            phones.append(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            phones.append(", ");
                        }
                        if (phones.length() > 0) {
                            // Strips the trailing ", " left by the append loop, so "111, 222, "
                            // becomes "111, 222".
                            phones = new StringBuilder(phones.substring(0, phones.length() - 2));
                        }
                        pCur.close();
                    }
                }

                Cursor emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (emailCur != null) {
                    while (emailCur.moveToNext()) {
                        emails.append(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                        emails.append(", ");
                    }
                    if (emails.length() > 0) {
                        emails = new StringBuilder(emails.substring(0, emails.length() - 2));
                    }
                    emailCur.close();
                }
            }
            // The name is the one from the last row read; with no rows it stays empty.
            cur.close();
            return new ContactInfo(name, phones.toString(), emails.toString());
        }else {
            return new ContactInfo("", "", "");
        }
    }

    /**
     * Holds the name, phones and emails as already joined strings for onActivityResult to format.
     */
    private class ContactInfo{
        String name, phones, emails;

        private ContactInfo(String name, String phones, String emails) {
            this.phones = phones;
            this.name = name;
            this.emails = emails;
        }

        public String getName() {
            return name;
        }
        String getEmails() {
            return emails;
        }
        String getPhones() {
            return phones;
        }
    }

    /**
     * Creates a geofence group through the API from a name and a "#RRGGBB" color while a progress
     * dialog that cannot be cancelled blocks the UI. A null result counts as failure.
     */
    private class CreateGeofenceGroupTask extends AsyncTask<String, Void, GeofenceGroup>{

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(SaveReferencePointActivity.this, null, SaveReferencePointActivity.this.getString(R.string.creating_geofence_group), true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            super.onPreExecute();
        }

        @Override
        protected GeofenceGroup doInBackground(String... params) {

            GeofenceGroup geofenceGroup = null;

            String name = params[0];
            String color = params[1];

            // The network call runs on the background thread; the API returns null when it fails.
            geofenceGroup = app.getApi().createGeofenceGroup(name, color);

            return geofenceGroup;
        }

        @Override
        protected void onPostExecute(GeofenceGroup geofenceGroup) {

            dialog.dismiss();

            // Taken out of the tracking list once finished, so onDestroy does not try to cancel
            // it.
            cancelableTasks.remove(this);

            if (geofenceGroup != null){
                // The new group goes into the app-wide list, so later selection dialogs and other
                // screens that read that list see it.
                app.getGeofenceGroups().add(geofenceGroup);
                // Re-sorting by name ignoring case keeps the selection list alphabetical after the
                // new entry is appended.
                Collections.sort(app.getGeofenceGroups(), new Comparator<GeofenceGroup>() {
                    @Override
                    public int compare(GeofenceGroup o1, GeofenceGroup o2) {
                        return o1.name.compareToIgnoreCase(o2.name);
                    }
                });
                // Selects the new group right away, which recolors the shape and satisfies the
                // group requirement for saving.
                changeGeofenceGroup(geofenceGroup);
            } else {
                Toast.makeText(SaveReferencePointActivity.this, R.string.error_creating_geofence_group, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps the map and turns on the my-location layer only when location permission is held,
     * since that layer needs it; the built-in my-location button stays hidden. The camera jumps to
     * the incoming position and zoom, and drawing waits for the onMapLoaded callback registered
     * last.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(PermissionUtils.Companion.hasLocationPermission(this)) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Set default position of the map view.
        CameraUpdate moveTo = CameraUpdateFactory.newLatLngZoom(position, zoom);
        mMap.moveCamera(moveTo);

        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Sends the reference point to the server in the background under a progress dialog that
     * cannot be cancelled. On success it resets the form, reports RESULT_OK and closes the
     * activity; otherwise it shows an error and leaves the form as it was.
     */
    private class StoreReferencePointTask extends AsyncTask<ReferencePoint, Void, Boolean>{

        ProgressDialog dialog = null;


        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(SaveReferencePointActivity.this, "", getString(R.string.savingReferencePoint), true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(ReferencePoint... params) {

            // The response:
            //      null    - fail
            //      object  - success

            StartrackApp app = (StartrackApp) getApplicationContext();

            ReferencePoint referencePoint = params[0];

            String name = referencePoint.getName();
            String contact = referencePoint.getContact();
            int type = referencePoint.getType();
            boolean useAsAddress = referencePoint.isUseAsAddress();
            double radius = referencePoint.getRadius();
            // direction holds the latitude and magnitude the longitude; the circular call below
            // passes magnitude before direction, so longitude comes before latitude.
            double direction = referencePoint.getLatitude();
            double magnitude = referencePoint.getLongitude();

            ReferencePoint response = null;

            // -1 is sent when no group is set, which is the case outside group mode.
            long groupID = geofenceGroup == null ? -1 : geofenceGroup.id;

            if (shapeType == 0){

                response = app.getApi().storeCircularReferencePoint(
                        name,
                        contact,
                        useAsAddress,
                        type,
                        (int) radius,
                        magnitude,
                        direction,
                        groupID);
            } else if (shapeType == 1){
                // The polygon call sends the activity's points list and the reference point's
                // radius, which is 0 for polygons.
                response = app.getApi().storePolygonalReferencePoint(name, contact, useAsAddress, type, (int) radius, points, groupID);
            }


            // Only a non-null ReferencePoint from the API counts as a successful save.
            if (response != null){
                return true;
            }else{
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean resultMessage) {

            dialog.dismiss();
            // On success the form is cleared, RESULT_OK replaces the default cancel result, and
            // the activity closes.
            if (resultMessage) {
                // Reset form
                edtName.setText("");
                edtContact.setText("");
                spinRefPointType.setSelection(0);
                switchUseAsAddress.setSelected(true);

                // Alert user
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.referencePointSaved),
                        Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK);

                finish();

            }else{
                Toast.makeText(SaveReferencePointActivity.this,
                        getResources().getString(R.string.referencePointNotSaved),
                        Toast.LENGTH_SHORT).show();
            }

            // Removed from the tracking list after either outcome, so only unfinished tasks stay
            // there for onDestroy.
            cancelableTasks.remove(this);
            super.onPostExecute(resultMessage);
        }
    }


}
