/*
 * Shows a grid of color circles and marks the selected color with a check. The selection is kept
 * as a color value, set at construction from a color string or defaulted to the first entry.
 * setSelected changes it by index and redraws, and getSelectedColor reads it back.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

public class ColorPickerAdapter extends BaseAdapter {

    /**
     * Holds the chosen color's value, not its index, so every entry with a matching value shows
     * the check mark.
     */
    private int selectedColor;

    private final Context context;
    private final int[] colors;

    public ColorPickerAdapter(Context context, int[] colors, String  selectedColor) {
        this.context = context;

        this.colors=colors;
        // A null selection falls back to the first color, which needs a non-empty array; otherwise
        // the string is parsed, so "#FF0000" becomes 0xFFFF0000, and Color.parseColor throws
        // IllegalArgumentException for text it cannot read.
        if(selectedColor==null){
            this.selectedColor=colors[0];
        }else{
            this.selectedColor=Color.parseColor(selectedColor);
        }
    }


    @Override
    public int getCount() {

        return colors.length;
    }

    @Override
    public Object getItem(int i) {
        return colors[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_grid_item, parent, false);
        }

        ImageView imageColor = (ImageView) convertView.findViewById(coil.base.R.id.icon);

        // The circle's 30 dp diameter is converted to pixels so that it keeps the same physical
        // size on every screen density.
        imageColor.setImageDrawable(ImageHelper.drawCircle((int)ImageHelper.dpToPx(30,context),colors[position]));

        // The check's visibility is set both ways because grid cells are recycled.
        if(selectedColor==colors[position]){
            convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
        }else {
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Converts the index to its color and notifies the grid, so the check mark moves on redraw.
     */
    public void setSelected(int index){
            selectedColor=colors[index];
            notifyDataSetChanged();
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
