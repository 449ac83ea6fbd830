/*
 * Backs a list of a trip's points, one row per point, each showing an icon, a reason label, an
 * optional date-time and an optional place. The constructor renders one arrow bitmap for each
 * distinct heading up front and caches it by heading. getView reads from that cache whenever
 * getTripPointIcon returns 0 for a point, which means no fixed icon applies to it.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Trip;
import info.obvobex.startrackwebservices.models.TripPoint;
import info.obvobex.startrackwebservices.util.DateTool;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

public class PointsListAdapter extends BaseAdapter {
    private final Context context;
    private final Trip trip;
    /**
     * Keyed by the integer heading reduced modulo 360. The cast happens before the modulo, so a
     * heading of 370.7 is stored under key 10. A negative heading gives a negative key, which
     * still matches in getView because both places compute the key the same way.
     */
    private SparseArray<Bitmap> arrowsHash= new SparseArray<Bitmap>();

    public PointsListAdapter(Context context, Trip trip) {
        this.context = context;
        this.trip = trip;
        // Preload all the markers for caching
        if(trip != null){
            for(TripPoint point : trip.getTripPoints()) {
                int heading = (int) point.getHeading() % 360;
                // Points that share a heading reuse one bitmap, so at most one arrow is rendered
                // for each distinct key.
                if(arrowsHash.get(heading) == null){
                    arrowsHash.append(heading, ImageHelper.getThumbnailBitmap(false, 14, 14, 0, 0, context.getResources(), R.drawable.arrow, true, heading));
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null trip or a null point list shows as an empty list rather than raising an error.
        if (trip != null && trip.getTripPoints() != null)
            return trip.getTripPoints().size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        if (trip != null && trip.getTripPoints() != null && position>=0 && position<trip.getTripPoints().size())
            return (Object)trip.getTripPoints().get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the list report -1 instead of throwing.
        if (trip != null && trip.getTripPoints() != null && position>=0 && position<trip.getTripPoints().size())
            return position;
        else return -1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A row is inflated only when there is no recycled view to reuse.
        if (convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.trip_point_layout, parent, false);
        }

        TripPoint point = trip.getTripPoints().get(position);
        ImageView imgPoint = convertView.findViewById(R.id.imgPoint);
        TextView txtPoint = convertView.findViewById(R.id.txtPointName);
        TextView txtAddress = convertView.findViewById(R.id.txtAddress);
        TextView txtHour = convertView.findViewById(R.id.txtHour);

        // Passing getCount lets the icon logic tell the last row apart from the others.
        int resourceId = getTripPointIcon(point, position, getCount());

        if (resourceId == 0) {
            // Same key as used when preloading the arrows
            int heading = (int)point.getHeading() % 360;
            imgPoint.setImageBitmap(arrowsHash.get(heading));
        }
        else imgPoint.setImageResource(resourceId);

        txtPoint.setText(point.getPrettyReasonLabel());
        // A recycled row may carry GONE from an earlier point, so visibility is set
        // back to VISIBLE here.
        if(point.getDate() != null) {
            txtHour.setVisibility(View.VISIBLE);
            txtHour.setText(DateTool.prettyDateTime(point.getDate(), context));
        }
        else txtHour.setVisibility(View.GONE);

        if(point.getPlace() != null) {
            txtAddress.setVisibility(View.VISIBLE);
            txtAddress.setText(point.getPlace());
        }
        else txtAddress.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Picks a drawable resource in priority order. A point with one or more alerts gets the red
     * flag. Otherwise the first and last positions get the start and end icons, and after that the
     * reason code decides. It returns 0 when nothing matches, and getView then shows the cached
     * heading arrow. In a one-point list, position 0 is also size - 1, so the start icon wins.
     */
    public static int getTripPointIcon(TripPoint tripPoint, int position, int size){
        if (tripPoint.getNumberOfAlerts() !=null && tripPoint.getNumberOfAlerts() >= 1)
            return R.drawable.redflag;
        if (position == 0) return R.drawable.trip_start;
        else if (position == size -1) return R.drawable.trip_end;
        // Icon by point reason code
        switch (tripPoint.getReason()) {
            case 1:
                // The stop duration picks one of three icons: 2000 gives stop2, 1000 gives stop1
                // and 500 gives stop0.
                long duration = tripPoint.getStopDuration();
                if (duration >= 1800) return R.drawable.stop2;
                else if (duration >= 900) return R.drawable.stop1;
                else return R.drawable.stop0;
            case 3:
            case 103:
                return R.drawable.start;
            case 2:
            case 107:
                return R.drawable.park;
            case 181:
                return R.drawable.checkin;
            case 46:
            case 52:
                return R.drawable.trip_end;
        }
        return 0;
    }
}
