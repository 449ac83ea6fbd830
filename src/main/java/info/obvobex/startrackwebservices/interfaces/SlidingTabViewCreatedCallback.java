/*
 * Callback receiving a created tab view, its text view and its tab position.
 */
package info.obvobex.startrackwebservices.interfaces;

import android.view.View;
import android.widget.TextView;

public interface SlidingTabViewCreatedCallback {
	void onViewCreated(View view, TextView textView, int position);
}
