/*
 * Binds the local news container: a linear root with a toolbar, whose edit button and title are
 * held in a nested Toolbar binding, and a content frame. The constructor does every lookup. bind
 * and inflate only lead to it.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/** View binding for the local news tab: its toolbar and the content area for the list or the editor. */
public final class MLocalN3kContainerBinding {
    public final Toolbar localNewsToolbar;
    public final FrameLayout mLocalNewsContent;
    private final LinearLayout rootView;

    public static final class Toolbar {
        public final Button mLocalNewsEditButton;
        public final TextView mLocalNewsTitle;

        private Toolbar(View root) {
            // Both lookups search the toolbar view, not the whole layout, so the edit button and
            // title must sit inside the local_news_toolbar view.
            mLocalNewsEditButton = ViewBindings.findChildViewById(root, R.id.m_local_news_edit_button);
            mLocalNewsTitle = ViewBindings.findChildViewById(root, R.id.m_local_news_title);
        }
    }

    private MLocalN3kContainerBinding(View root) {
        rootView = (LinearLayout) root;
        // The toolbar view is found first, and its children are then found within it.
        localNewsToolbar = new Toolbar(ViewBindings.findChildViewById(root, R.id.local_news_toolbar));
        // Stored as found, with no check for null.
        mLocalNewsContent = ViewBindings.findChildViewById(root, R.id.m_local_news_content);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static MLocalN3kContainerBinding bind(View view) {
        return new MLocalN3kContainerBinding(view);
    }
}
