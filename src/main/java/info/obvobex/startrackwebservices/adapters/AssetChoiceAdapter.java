/*
 * Provides the rows of a single-choice list of assets. Each row shows the asset's description and
 * either its driver's name, looked up in the stored driver map, or a green "available" label. A
 * type-based icon is rotated according to the asset's orientation. The count and lookup methods
 * accept a null array and out-of-range positions, while getView indexes the array directly.
 */
package info.obvobex.startrackwebservices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.AssetModel;

import java.util.Map;

public class AssetChoiceAdapter extends BaseAdapter {

    private final Context context;
    private final AssetModel[] data;
    private final StartrackApp app;

    public AssetChoiceAdapter(Context context, AssetModel[] data) {
        this.context = context;
        this.data = data;
        // The application object is kept for its preferences, which map a driver id to a name.
        this.app = (StartrackApp) context.getApplicationContext();

    }

    @Override
    public int getCount() {
        // A null array counts as empty; getItem and getItemId likewise return null and -1 for it
        // or for an out-of-range position.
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
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            // Casting the context to Activity means this adapter must be built with an Activity,
            // not an application context.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.asset_single_choice, parent, false);
        }

        // Indexes the array directly, so it relies on the list asking only for positions below
        // getCount.
        AssetModel model = data[position];

        TextView txtAvDesc = (TextView) convertView.findViewById(R.id.txtAvailableOrDesc);

        TextView txtAvailableOrAsset = (TextView) convertView.findViewById(R.id.txtDriver);
        txtAvDesc.setText(model.getDescription());


        // A driver id of -1 means no driver is assigned and shows the green "available" label; any
        // other id is looked up in the stored driver map and shown in gray.
        if (model.getDriverID() != -1) {

            Map<Long, String> driversMap = app.getPreferences().getDriversList();
            if (driversMap != null) {
                txtAvailableOrAsset.setText(driversMap.get(model.getDriverID()));

            }

            txtAvailableOrAsset.setTextColor(context.getResources().getColor(R.color.stsa_gray));

        } else {
            txtAvailableOrAsset.setText(context.getResources().getString(R.string.available));
            txtAvailableOrAsset.setTextColor(context.getResources().getColor(R.color.stsa_green_highlight));


        }
        ImageView imgAssetMark = (ImageView) convertView.findViewById(coil.base.R.id.icon);

        imgAssetMark.setImageResource(AssetModel.getDrawable(model.getType(), AssetModel.getFilter(model)));

        if (model.isHorizontal()) {

            // The rotation is set in both branches because recycled rows keep the previous
            // rotation; non-horizontal marks are turned 90 degrees counterclockwise.
            imgAssetMark.setRotation(0f);


        } else {

            imgAssetMark.setRotation(-90f);
        }

        return convertView;
    }
}
