// Plain stand-in for the Google Maps SDK's GoogleMap (com.google.android.gms.maps; the SDK is a
// renderer that can't run here), written from the app's calls. Nothing is drawn: the map keeps the
// shapes it is given, its camera, settings and listeners, and fires the listeners on the main
// thread as a real map would:
//  - moveCamera/animateCamera change the camera at once (zoom kept within the min/max preference),
//    then a posted notice fires the camera-move listener, animateCamera's callback (onFinish) and
//    the camera-idle listener; camera changes made before the notice runs share one notice.
//  - setOnMapLoadedCallback posts one call to the callback (unless replaced before it runs).
//  - getProjection answers for the current camera on a view of Projection.VIEW_WIDTH x VIEW_HEIGHT.
// The public methods marked "stand-in control" are not in the SDK: tests and runs use them to read
// what is on the map and to act as the user (they fire the listeners at once).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private Location myLocation;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationChangeListener myLocationChangeListener;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean cameraNoticePending;
    private final List<CancelableCallback> pendingFinishCallbacks = new ArrayList<>();

    GoogleMap() {
    }

    /**
     * Stand-in control: the map of a MapView, or of the first MapView inside the view (a
     * SupportMapFragment's view is a MapView); null when there is none.
     */
    public static GoogleMap of(View view) {
        if (view instanceof MapView) {
            return ((MapView) view).map;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GoogleMap map = of(group.getChildAt(i));
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        closeInfoWindow(infoWindowMarker);
        markers.clear();
        circles.clear();
        polygons.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    /** Stand-in control: the live list of markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in control: the live list of circles on the map, oldest first. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** Stand-in control: the live list of polygons on the map, oldest first. */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** Stand-in control: the live list of polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Stand-in control: the live list of tile overlays on the map, oldest first. */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
        noticeCameraChange(null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        setCamera(update.apply(camera));
        noticeCameraChange(callback);
    }

    /**
     * durationMs is ignored here, while the SDK animates the camera over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        maxZoom = Math.max(maxZoom, minZoom);
        setCamera(camera);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        minZoom = Math.min(minZoom, maxZoom);
        setCamera(camera);
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    /** Stand-in control: moves the camera as a user's gesture would and fires the move and idle listeners. */
    public void moveCameraByUser(CameraPosition position) {
        setCamera(position);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = zoom == position.zoom ? position : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private void noticeCameraChange(CancelableCallback callback) {
        if (callback != null) {
            pendingFinishCallbacks.add(callback);
        }
        if (cameraNoticePending) {
            return;
        }
        cameraNoticePending = true;
        handler.post(() -> {
            cameraNoticePending = false;
            List<CancelableCallback> finished = new ArrayList<>(pendingFinishCallbacks);
            pendingFinishCallbacks.clear();
            if (cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
            // Every waiting callback gets onFinish, even one whose change a later camera change
            // overtook; the SDK instead calls onCancel on an animation that another camera change
            // interrupts, and this stub never calls onCancel.
            for (CancelableCallback finishedCallback : finished) {
                finishedCallback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Padding is only stored here: the camera and Projection ignore it, while the SDK moves the
     * map's centre and controls into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Stand-in control: the padding last set, as {left, top, right, bottom}. */
    public int[] getPadding() {
        return padding.clone();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * There is no permission check in this stub; the SDK throws SecurityException when enabling
     * the layer without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The location last given with changeMyLocation while the my-location layer is on, else null. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** Stand-in control: a new device location; fires the my-location listener when the layer is on. */
    public void changeMyLocation(Location location) {
        myLocation = location;
        if (myLocationEnabled && myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** Posts a blank bitmap of the view's size to the callback. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> callback.onSnapshotReady(
                Bitmap.createBitmap(Projection.VIEW_WIDTH, Projection.VIEW_HEIGHT, Bitmap.Config.ARGB_8888)));
    }

    // ---- listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            handler.post(() -> {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    // ---- info window ----

    /**
     * Used by Marker.showInfoWindow: asks the info window adapter for the window (getInfoWindow,
     * then getInfoContents when that gives null), as a real map does. Without an adapter only a
     * marker with a title gets the default window (its view is then null).
     */
    public void openInfoWindow(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        } else if (marker.getTitle() == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    /** Used by Marker.hideInfoWindow and Marker.remove. */
    public void closeInfoWindow(Marker marker) {
        if (marker != null && infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    /** Stand-in control: the marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in control: the view the info window adapter gave for the shown window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- the user's actions (stand-in controls) ----

    /**
     * Stand-in control: a tap on the marker. The marker click listener runs; unless it returns true,
     * the marker's info window opens and the camera moves to the marker, as on a real map.
     */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Stand-in control: a tap on the marker's info window; fires the info window click listener. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Stand-in control: a tap on the map; closes the info window and fires the map click listener. */
    public void clickMap(LatLng point) {
        closeInfoWindow(infoWindowMarker);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Stand-in control: a long press on the map; fires the map long click listener. */
    public void longClickMap(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * Stand-in control: drags a draggable marker to the point (does nothing for one that is not):
     * fires drag start, moves the marker, then fires drag and drag end.
     */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        closeInfoWindow(marker);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
