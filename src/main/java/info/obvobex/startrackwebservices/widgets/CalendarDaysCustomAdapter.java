/*
 * Builds the calendar strip once in the constructor, then links it both ways with the trips list.
 * Index i in days matches child i of calendarList, and selectDay relies on that match to recolour
 * and centre cells. The list's scroll callback selects the day of its top trip, a tap on a day
 * with trips moves the list, and the strip's stop callback only renames the month. selectDay
 * ignores a repeat of the selected day, so steady scrolling doesn't restart the strip's animation.
 */
package info.obvobex.startrackwebservices.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.TripInformation;
import info.obvobex.startrackwebservices.util.DateTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fills the trips screen's calendar strip with one cell per day, from the day of minDate to the day of
 * maxDate, and keeps it in step with the trips list (newest first): tapping a day that has trips scrolls
 * the list to that day's first trip, and scrolling the list selects the day of the first trip shown. The
 * month label follows the selected day, and the month in the middle of the strip once the strip stops.
 */
public class CalendarDaysCustomAdapter implements AbsListView.OnScrollListener, CalendarScrollView.OnScrollStoppedListener {

    private final Context context;
    private final CalendarScrollView calendarScroll;
    private final LinearLayout calendarList;
    private final ListView listView;
    private final ArrayList<TripInformation> trips;
    private final TextView txtSelectedDate;
    /** Midnight (millis) of each cell, oldest first. */
    private final ArrayList<Long> days = new ArrayList<>();
    /**
     * -1 until a day is selected; otherwise an index into both days and calendarList's children.
     */
    private int selectedDay = -1;

    public CalendarDaysCustomAdapter(Date minDate, Date maxDate, CalendarScrollView calendarScroll, LinearLayout calendarList,
                                     Context context, int position, ListView listView, ArrayList<TripInformation> trips,
                                     TextView txtSelectedDate) {
        this.context = context;
        this.calendarScroll = calendarScroll;
        this.calendarList = calendarList;
        this.listView = listView;
        this.trips = trips;
        this.txtSelectedDate = txtSelectedDate;

        // Old cells are dropped so that child indices start at 0, in step with days.
        calendarList.removeAllViews();
        // Both ends are cut to local midnight, so a maxDate at 23:00 still gets its cell; adding
        // DAY_OF_YEAR keeps the wall-clock midnight.
        Calendar day = midnight(minDate.getTime());
        long last = midnight(maxDate.getTime()).getTimeInMillis();
        while (day.getTimeInMillis() <= last) {
            addDayView(day);
            day.add(Calendar.DAY_OF_YEAR, 1);
        }

        listView.setOnScrollListener(this);
        calendarScroll.setOnScrollStoppedListener(this);
        // Returning false leaves the touch to the scroll view's own scrolling.
        calendarScroll.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                calendarScroll.startScrollerTask();
            }
            return false;
        });
        // An out-of-range position selects nothing.
        if (position >= 0 && position < trips.size()) {
            selectDay(dayIndexOf(trips.get(position)));
        }
    }

    private static Calendar midnight(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void addDayView(Calendar day) {
        // Taken before the add, so it equals this cell's child position.
        final int index = days.size();
        days.add(day.getTimeInMillis());
        View cell = View.inflate(context, R.layout.calendar_day_trips, null);
        ((TextView) cell.findViewById(R.id.txtDayOfWeek)).setText(
                new SimpleDateFormat("EEE", Locale.getDefault()).format(day.getTime()));
        ((TextView) cell.findViewById(R.id.txtDayNumber)).setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        // Matching works because this day was added to days just above; a day without trips gets
        // no click listener.
        final int firstTrip = firstTripOfDay(index);
        if (firstTrip >= 0) {
            cell.setOnClickListener(v -> {
                // If onScroll fires for this move, it picks the same day, and selectDay then
                // returns early.
                listView.setSelection(firstTrip);
                selectDay(index);
            });
        }
        colorDay(cell, index, false);
        calendarList.addView(cell);
    }

    /** The list position of the first trip that starts on that day, or -1. */
    private int firstTripOfDay(int dayIndex) {
        // A linear scan in list order, so the match is the day's topmost trip; it runs once per
        // cell when cells are built and coloured.
        for (int i = 0; i < trips.size(); i++) {
            if (dayIndexOf(trips.get(i)) == dayIndex) {
                return i;
            }
        }
        return -1;
    }

    private int dayIndexOf(TripInformation trip) {
        // Start times are in seconds; a trip outside minDate..maxDate gives -1.
        return days.indexOf(midnight(trip.getStartPointDate() * 1000L).getTimeInMillis());
    }

    private void colorDay(View cell, int dayIndex, boolean selected) {
        int color;
        if (selected) {
            color = R.color.trips_day_selected;
        } else if (firstTripOfDay(dayIndex) >= 0) {
            color = R.color.trips_day_with_trips;
        } else {
            color = R.color.trips_day_without_trips;
        }
        ((TextView) cell.findViewById(R.id.txtDayOfWeek)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) cell.findViewById(R.id.txtDayNumber)).setTextColor(ContextCompat.getColor(context, color));
    }

    /** Marks the day, names its month and scrolls the strip to it. */
    private void selectDay(int dayIndex) {
        // A trip outside the strip (-1) and a repeat of the selected day are both ignored.
        if (dayIndex < 0 || dayIndex == selectedDay) {
            return;
        }
        if (selectedDay >= 0) {
            colorDay(calendarList.getChildAt(selectedDay), selectedDay, false);
        }
        selectedDay = dayIndex;
        final View cell = calendarList.getChildAt(dayIndex);
        colorDay(cell, dayIndex, true);
        txtSelectedDate.setText(DateTool.prettyMonthYear(days.get(dayIndex), context));
        // Posted so the cell has its layout position first; the target centres the cell, e.g. left
        // 600, strip 400 and cell 80 give 600 - 160 = 440.
        calendarScroll.post(() ->
                calendarScroll.smoothScrollTo(cell.getLeft() - (calendarScroll.getWidth() - cell.getWidth()) / 2, 0));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignores an empty list and positions past the end of trips.
        if (visibleItemCount > 0 && firstVisibleItem < trips.size()) {
            selectDay(dayIndexOf(trips.get(firstVisibleItem)));
        }
    }

    @Override
    public void onScrollStopped() {
        View first = calendarList.getChildAt(0);
        // Cells have no width before layout, so this return avoids a division by zero.
        if (first == null || first.getWidth() == 0) {
            return;
        }
        // Assumes cells of equal width: scroll 500, strip 400 and cell 80 give (500 + 200) / 80 =
        // 8.
        int middle = (calendarScroll.getScrollX() + calendarScroll.getWidth() / 2) / first.getWidth();
        // Clamped so that scrolling past either end still names a real day.
        middle = Math.max(0, Math.min(days.size() - 1, middle));
        txtSelectedDate.setText(DateTool.prettyMonthYear(days.get(middle), context));
    }
}
