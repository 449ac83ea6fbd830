/*
 * Static helpers for map drawing: one copies points into Google Maps PolygonOptions, optionally
 * reversed, and two map an integer type code to a fill colour or a drawable resource. The methods
 * share no state.
 */
package info.obvobex.startrackwebservices.map;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;

public class DrawInMapUtil {
    /**
     * All five colours use alpha 60 of 255, roughly a quarter opaque, so shapes filled with them
     * stay see-through.
     */
    private static final int YELLOW = Color.argb(60, 255, 204, 0);
    private static final int BLUE = Color.argb(60, 0, 153, 255);
    private static final int PURPLE = Color.argb(60, 173, 71, 169);
    private static final int SKY = Color.argb(60, 153, 153, 255);
    private static final int GREEN = Color.argb(60, 47, 255, 115);


    public static PolygonOptions getPolygon(ArrayList<LatLng> points, boolean openGL) {

        PolygonOptions polygonOption = new PolygonOptions();

        // With openGL true, points A, B, C are added as C, B, A, reversing the vertex winding;
        // with false they keep their order.
        if (openGL) {
            // Add the points in reverse order
            for (int index = points.size() - 1; index >= 0; --index) {
                polygonOption.add(points.get(index));
            }
        }
        else {
            polygonOption.addAll(points);
        }

        return polygonOption;

    }


    public static int getColorByType(int type) {
        switch (type) {
            case 0:
                return PURPLE;

            case 1:
                return BLUE;

            case 2:
                return YELLOW;

            case 3:
                return SKY;

            case 4:
                return GREEN;

            default:
                return Color.DKGRAY;
        }
    }


    public static int getResourceByType(int type) {
        switch (type) {
            // Case 0 shares the default branch, so unknown types such as -1 or 7 fall back to
            // ref0, whereas getColorByType falls back to opaque dark gray.
            case 0:
            default:
                return R.drawable.ref0;

            case 1:
                return R.drawable.ref1;

            case 2:
                return R.drawable.ref2;

            case 3:
                return R.drawable.ref3;

            case 4:
                return R.drawable.ref4;
        }
    }

}
