/*
 * Holds the root PageList and acts as the ModelCallbacks that pages report to, passing every data
 * or tree change on to the registered listeners. startRootPageList must run before any lookup,
 * sequence, save or load call, since those all go through mRootPageList. save and load carry page
 * data as nested bundles keyed by page key.
 */
package info.obvobex.formslib.wizard.model;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The page tree of the older wizard. Subclasses build the root list in onNewRootPageList and call
 * startRootPageList once their own fields are set. Page changes are passed on to the listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {

    protected PageList mRootPageList;
    private final List<ModelCallbacks> mListeners = new ArrayList<>();

    protected abstract PageList onNewRootPageList();

    protected void startRootPageList() {
        mRootPageList = onNewRootPageList();
    }

    @Override
    public void onPageDataChanged(@Nullable Page page) {
        // Iterating a copy lets a listener register or unregister during the callback without a
        // ConcurrentModificationException.
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    public Page findByKey(@NonNull String key) {
        return mRootPageList.findByKey(key);
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    /** The pages the current answers lead through, branches included. */
    @NonNull
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> flattened = new ArrayList<>();
        // Filled by the root list itself; a new list is built on every call.
        mRootPageList.flattenCurrentPageSequence(flattened);
        return flattened;
    }

    /** Each page's data under its key. */
    @NonNull
    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only pages on the current sequence are saved; pages on branches not taken are left out.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void load(@NonNull Bundle savedValues) {
        // Keys with no matching page or no bundle value are skipped.
        for (String key : savedValues.keySet()) {
            Page page = mRootPageList.findByKey(key);
            Bundle data = savedValues.getBundle(key);
            if (page != null && data != null) {
                page.resetData(data);
            }
        }
    }
}
