package info.obvobex.startrackwebservices.interfaces;

import info.obvobex.startrackwebservices.swipe_layout.SwipeLayout;

/**
 * Follows one swipe layout per list position, from the first drag through release to fully opened
 * or closed.
 */
public interface SwipeListListener {
	/**
	 * called when an item moves
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which is moved
	 * @param dx       the horizontal movement
	 * @param dy       the vertical movement
	 */
	void onItemUpdate(int position, SwipeLayout layout, int dx, int dy);

	/**
	 * called when the touch gesture ends (the fingers are lifted up)
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which is moved
	 * @param xvel     the horizontal velocity
	 * @param yvel     the vertical velocity
	 */
	void onItemHandRelease(int position, SwipeLayout layout, float xvel, float yvel);

	/**
	 * called when start opening
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which will be opened
	 */
	void onItemStartOpen(int position, SwipeLayout layout);

	/**
	 * called when opened show menu
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which is opened
	 */
	void onItemOpen(int position, SwipeLayout layout);

	/**
	 * called when start closing
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which will be closed
	 */
	void onItemStartClose(int position, SwipeLayout layout);

	/**
	 * called when opened close menu
	 *
	 * @param position the position of the item for which this callback is
	 *                 called
	 * @param layout   the layout which is closed
	 */
	void onItemClose(int position, SwipeLayout layout);
}
