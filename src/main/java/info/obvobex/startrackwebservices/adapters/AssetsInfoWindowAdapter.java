/*
 * Builds the content of map marker info windows, choosing what to show from the prefix of the
 * marker's snippet and the numeric id after its first "-". Vehicle markers read the application's
 * current vehicle data to show a date and a place name. Reference-point markers use the map set
 * through setReferencePoints to show a contact. Trip-point markers read the application's current
 * trip to show an alert or a reason label. Any other snippet shows only the title.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import info.obvobex.mapskit.factory.Maps;
import info.obvobex.mapskit.model.CommonMarker;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.ReferencePoint;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;

public class AssetsInfoWindowAdapter implements Maps.InfoWindowAdapter {

    private final Context context;
    /**
     * Replaced as a whole by setReferencePoints; it stays null until then, and reference-point
     * windows then show only the title.
     */
    private LongSparseArray<ReferencePoint> referencePoints;
    private final StartrackApp app;

    public AssetsInfoWindowAdapter(Context context) {
        this.context = context;
        this.app = (StartrackApp)context.getApplicationContext();
    }

    public void setReferencePoints(LongSparseArray<ReferencePoint> referencePoints) {
        this.referencePoints = referencePoints;
    }

    @Override
    public View getInfoContents(CommonMarker marker) {

        // A new view is inflated on each call; none is reused between markers.
        View v = View.inflate(context, R.layout.asset_infowindow_layout, null);

        TextView txtTitle=v.findViewById(coil.base.R.id.title);
        TextView txtDate=v.findViewById(io.branch.referral.R.id.date);
        TextView txtAddress=v.findViewById(R.id.txtAddress);
        txtTitle.setText(marker.getTitle());

        // Snippets hold the marker kind ("v", "rp" or "tp") followed by "-" and the item id
        if(marker.getSnippet().startsWith("v")) {

            app.getCurrentVehiclesData();

            txtDate.setVisibility(View.VISIBLE);
            txtAddress.setVisibility(View.VISIBLE);

            String temp=marker.getSnippet();

            // The id is everything after the first "-", so "v-17" parses to 17; a suffix that is
            // not a number makes parseLong throw NumberFormatException.
            long id=Long.parseLong(temp.substring(temp.indexOf("-")+1));

            AssetModel asset=app.getCurrentVehiclesData().get(id);
            txtDate.setText(DateTool.prettyDateTime(asset.getDate(),context));
            txtAddress.setText(asset.getPlaceName());

        }else if (marker.getSnippet().startsWith("rp")){

            txtDate.setVisibility(View.GONE);
            txtAddress.setVisibility(View.GONE);

            String temp=marker.getSnippet();

            long id=Long.parseLong(temp.substring(temp.indexOf("-")+1));

            // Copying the field to a local makes the null check and the lookup use the same map.
            LongSparseArray<ReferencePoint> referencePoints=this.referencePoints;
            if(referencePoints!=null){


                ReferencePoint refPoint=referencePoints.get(id);
                // The date field is reused for the contact text and made visible only when a
                // contact exists.
                if(refPoint != null && refPoint.getContact()!=null){
                    txtDate.setVisibility(View.VISIBLE);
                    txtDate.setText(refPoint.getContact());
                }
            }


        }else if(marker.getSnippet().startsWith("tp")){

            String temp=marker.getSnippet();
            long id=Long.parseLong(temp.substring(temp.indexOf("-")+1));

            if(app.getCurrentTrip()!=null) {

                // Trip points are found by id in the trip the application holds as current, so
                // only markers of that trip resolve.
                TripPoint point = app.getCurrentTrip().getTrip().getTripPointsHashMap().get(id);

                if (point != null) {
                    // An alert message takes over the window: the title and address are hidden and
                    // the alert appears in the date field; without one, the title becomes the
                    // point's reason label.
                    if (point.getAlertMessage() != null) {

                        txtDate.setText(point.getAlertMessage());
                        txtTitle.setVisibility(View.GONE);
                        txtDate.setVisibility(View.VISIBLE);
                        txtAddress.setVisibility(View.GONE);

                    } else {
                        txtTitle.setText(point.getPrettyReasonLabel());
                        txtTitle.setVisibility(View.VISIBLE);
                        txtDate.setVisibility(View.GONE);
                        txtAddress.setVisibility(View.GONE);
                    }
                }
            }
        }else{

            txtDate.setVisibility(View.GONE);
            txtAddress.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public View getInfoWindow(CommonMarker marker) {
        return null;
    }
}
