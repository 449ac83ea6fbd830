/*
 * Click and long-click callbacks for a grouped list, passing group and child positions plus the
 * Alert at that row; the long-click callback returns a boolean.
 */
package info.obvobex.startrackwebservices.headerlistview;

import android.view.View;
import android.widget.AdapterView;

import info.obvobex.startrackwebservices.models.Alert;

public interface OnAlertItemClickListener {
    void onItemClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id, Alert alert);

    boolean onItemLongClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id, Alert alert);
}
