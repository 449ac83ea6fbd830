/*
 * Provides the rows of a single-choice list of drivers. Each row shows the driver's name and
 * either the assigned vehicle's description in gray or a green "available" label. The count and
 * lookup methods accept a null array and out-of-range positions, returning 0, null or -1, while
 * getView indexes the array directly.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetDriver;

public class DriverChoiceAdapter extends BaseAdapter {

    private final Context context;
    private final AssetDriver[] data;

    public DriverChoiceAdapter(Context context, AssetDriver[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list.
        if (data != null) {
            return data.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {

        if (data != null) {
            if (position >= 0 && position < data.length) {
                return data[position];
            }

        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (data != null) {

            if (position >= 0 && position < data.length) {
                return position;
            }

        }
        // -1 marks a missing array or an out-of-range position; valid positions return their own
        // index as the id.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            // Casting the context to Activity means this adapter must be built with an Activity.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.driver_single_choice, parent, false);
        }

        // Indexes the array directly, so it relies on the list asking only for positions below
        // getCount.
        AssetDriver driver = data[position];

        TextView drName = (TextView) convertView.findViewById(R.id.txtDriverName);


        TextView txtAvailableOrAsset = (TextView) convertView.findViewById(R.id.txtAvailableOrAsset);
        drName.setText(driver.getName());

        // A non-null vehicle description means the driver is assigned and shows it in gray;
        // otherwise the green "available" label appears, and both branches set the text and the
        // color because rows are recycled.
        if (driver.getVehicleDescription() != null) {
            txtAvailableOrAsset.setText(driver.getVehicleDescription());

            txtAvailableOrAsset.setTextColor(context.getResources().getColor(R.color.stsa_gray));

        } else {
            txtAvailableOrAsset.setText(context.getResources().getString(R.string.available));
            txtAvailableOrAsset.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));


        }

        return convertView;
    }
}
