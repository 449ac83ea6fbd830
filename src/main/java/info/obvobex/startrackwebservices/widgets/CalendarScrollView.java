/*
 * Detects when horizontal scrolling has stopped by polling the view's own scroll offset.
 * startScrollerTask records the offset and schedules a task. Every NEW_CHECK milliseconds the task
 * compares the current offset with the last one and records the direction. It then either reposts
 * itself or notifies the registered listener once the offset holds still. The touch and
 * attached-view flags are only stored here for callers to read.
 */
package info.obvobex.startrackwebservices.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

@SuppressWarnings("unused")
public class CalendarScrollView extends HorizontalScrollView {
    public static final int LEFT_SCROLL = -1;
    public static final int RIGHT_SCROLL = 1;
    public static final int NO_SCROLL = 0;

    private OnScrollStoppedListener onScrollStoppedListener;

    /*
      Helper variables for the ScrollStopListener, necessary because HorizontalScrollView has no
      ScrollStopListener
    */
    public static final int NEW_CHECK = 100;
    private Runnable scrollerTask;

    /**
     * Offset from the previous check; the task compares against it and overwrites it before each
     * repost.
     */
    private int initialPosition;


    private boolean touchScrolling = false;
    private boolean scrollAttachedView;

    /**
     * Keeps the last direction seen; nothing here resets it to NO_SCROLL when scrolling stops.
     */
    private int scrollDirection = NO_SCROLL;
    
    public CalendarScrollView(Context context) {
        super(context);
        initRunnable();
    }

    public CalendarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRunnable();
    }

    public CalendarScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRunnable();
    }

    private void initRunnable() {
        scrollerTask = new Runnable() {

            public void run() {
                int newPosition = getScrollX();
                if (initialPosition > newPosition)
                    setScrollDirection(LEFT_SCROLL);
                if (initialPosition < newPosition) {
                    setScrollDirection(RIGHT_SCROLL);
                }
                // Equal offsets across one interval count as stopped and the task does not repost,
                // so polling ends until startScrollerTask runs again. Example: 240 then 180 sets
                // LEFT_SCROLL, records 180 and rechecks after 100 ms; 180 then 180 notifies the
                // listener.
                if (initialPosition - newPosition == 0) {//has stopped

                    // With no listener registered, the stop ends polling without any notification.
                    if (onScrollStoppedListener != null) {
                        onScrollStoppedListener.onScrollStopped();
                    }
                } else {
                    initialPosition = getScrollX();
                    CalendarScrollView.this.postDelayed(scrollerTask, NEW_CHECK);
                }
            }
        };


    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public void setOnScrollStoppedListener(CalendarScrollView.OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    public void startScrollerTask() {

        // Gives the first check an offset to compare against.
        initialPosition = getScrollX();
        CalendarScrollView.this.postDelayed(scrollerTask, NEW_CHECK);
    }

    public boolean isTouchScrolling() {
        return touchScrolling;
    }

    public void setTouchScrolling(boolean touchScrolling) {
        this.touchScrolling = touchScrolling;
    }

    public boolean isScrollAttachedViewEnabled() {
        return scrollAttachedView;
    }

    public void setScrollAttachedViewEnabled(boolean scrollAttachedView) {
        this.scrollAttachedView = scrollAttachedView;
    }

    public int getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(int scrollDirection) {
        this.scrollDirection = scrollDirection;
    }
}
