/*
 * Fragment base that stores a parent tab number and a depth, both -1 until set, derives an item id
 * from them, and offers an empty updateMapType hook for subclasses.
 */
package info.obvobex.startrackwebservices.fragments;

import androidx.fragment.app.Fragment;

public class ExtendedFragment extends Fragment {

    protected int parentTabNumber = -1;
    protected int depth = -1;

    public final int getParentTabNumber() {
        return parentTabNumber;
    }

    public final void setParentTabNumber(final int tabParentNumber) {
        this.parentTabNumber = tabParentNumber;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(final int depth) {
        this.depth = depth;
    }

    /**
     * Tab 2 at depth 3 gives 2 + 30 = 32.
     */
    public final int getItemId() {
        return this.parentTabNumber + (this.depth * 10);
    }

    public void updateMapType(){
        //Nothing. Just to extend for other classes
    }


}
