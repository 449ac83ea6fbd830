/*
 * Lists vehicle statuses to choose from. Each row shows the status name with its icon on the left,
 * plus a check mark when the status matches the asset's current one. The asset's status is read
 * again at every bind, so a redrawn list reflects its value at that moment.
 */
package info.obvobex.startrackwebservices.adapters;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.VehicleStatus;

import java.util.ArrayList;

public class StatusListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<VehicleStatus> result;
    private final AssetModel assetModel;

    public StatusListAdapter(Context context, ArrayList<VehicleStatus> items, AssetModel assetModel) {
        mContext = context;
        this.result = items;
        this.assetModel = assetModel;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position>=0 && position<getCount()) return result.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        if (contentView == null) {
            contentView = LayoutInflater.from(mContext).
                    inflate(R.layout.change_state_dialog_item_layout, parent, false);
            // The 100 ms layout transition is attached only when a row is first inflated. Recycled
            // rows keep it, so check-mark visibility changes animate on every reuse.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(100);
            RelativeLayout parentLayout = contentView.findViewById(R.id.parentLayout);
            parentLayout.setLayoutTransition(layoutTransition);
        }

        VehicleStatus vehicleStatus = result.get(position);
        TextView textView = contentView.findViewById(R.id.text);
        ImageView imageView = contentView.findViewById(R.id.imgCheck);

        if(assetModel.getVehicleStatus() == vehicleStatus.getId()){
            imageView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
            // shift between selected and unselected rows.
            imageView.setVisibility(View.INVISIBLE);
        }

        textView.setText(vehicleStatus.getName());
        // The icon becomes a left compound drawable at its intrinsic size, and the three zeros
        // leave the top, right and bottom positions empty.
        int drawable = VehicleStatus.getVehicleStatusDrawable((int) vehicleStatus.getId());
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        return contentView;
    }
}
