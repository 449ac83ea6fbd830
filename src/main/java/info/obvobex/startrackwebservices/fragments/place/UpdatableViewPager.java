/*
 * Single no-argument callback for implementers to react to a view pager update.
 */
package info.obvobex.startrackwebservices.fragments.place;

public interface UpdatableViewPager {
    void OnViewPagerUpdate();
}
