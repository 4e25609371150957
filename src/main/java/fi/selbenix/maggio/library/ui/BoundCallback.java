package fi.selbenix.maggio.library.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.functions.BiConsumer;

/**
 * One callback object serving four listener types. first and second hold the two captured
 * values, and their types depend on which interface the instance is used as. Only the method
 * matching the creator's arguments may be called, or the casts fail.
 */
public final class BoundCallback implements SwipeRefreshLayout.OnRefreshListener, MultiToggle.SelectionListener, BiConsumer, ActivityResultCallback {
    /**
     * Typed as Object so one class fits all four uses; the meaning of each depends on the method
     * called.
     */
    public final Object first;
    public final Object second;

    /**
     * Arguments are stored unchecked. The casts happen only when a callback method runs.
     */
    public BoundCallback(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Refresh use: first is the controller and second the editions.
     */
    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        ((RefreshableEditionsContainerController) this.first).refresh((EditionsStandalone) this.second);
    }

    /**
     * Selection use, with the order reversed: first is the settings item and second the
     * controller.
     */
    @Override // fi.selbenix.maggio.library.ui.view.MultiToggle.SelectionListener
    public final void onSelectionChanged(int index) {
        ((SettingsViewController) this.second).onOptionSelected((SettingsViewModelItem) this.first, index);
    }

    /**
     * As a tab change, first is the tab name and second the bag to dispose; the values arrive as
     * the Single's result and error.
     */
    @Override // fi.selbenix.rxjava.functions.BiConsumer
    public final void accept(Object result, Object error) {
        LibraryActivity.showTabAndDispose((String) this.first, (CompositeDisposable) this.second, (LibraryViewController) result, (Throwable) error);
    }

    /**
     * Permission use: first is the fragment, second the helper, and result is the granted Boolean.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        ((WebViewMediaUploadHelper) this.second).onPermissionResult((Fragment) this.first, (Boolean) result);
    }
}
