package fi.selbenix.maggio.library.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.functions.BiConsumer;

/**
 * One callback object serving four listener types. f$0 and f$1 hold the two captured values, and
 * their types depend on which interface the instance is used as. Only the method matching the
 * creator's arguments may be called, or the casts fail.
 */
public final class LibraryActivity$$ExternalSyntheticLambda13 implements SwipeRefreshLayout.OnRefreshListener, MultiToggle.SelectionListener, BiConsumer, ActivityResultCallback {
    public final Object f$0;
    public final Object f$1;

    /**
     * Arguments are stored unchecked. The casts happen only when a callback method runs.
     */
    public LibraryActivity$$ExternalSyntheticLambda13(Object obj, Object obj2) {
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        ((RefreshableEditionsContainerController) this.f$0).refresh((EditionsStandalone) this.f$1);
    }

    @Override // fi.selbenix.maggio.library.ui.view.MultiToggle.SelectionListener
    public final void onSelectionChanged(int i) {
        ((SettingsViewController) this.f$1).onOptionSelected((SettingsViewModelItem) this.f$0, i);
    }

    /**
     * Used by LibraryActivity.goToTab, with f$0 as the tab name and f$1 as the bag to dispose. The
     * values arrive as the Single's result and error.
     */
    @Override // fi.selbenix.rxjava.functions.BiConsumer
    public final void accept(Object obj, Object obj2) {
        LibraryActivity.showTabAndDispose((String) this.f$0, (CompositeDisposable) this.f$1, (LibraryViewController) obj, (Throwable) obj2);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        ((WebViewMediaUploadHelper) this.f$1).onPermissionResult((Fragment) this.f$0, (Boolean) obj);
    }
}
