/*
 * Wraps the news list layout in a binding whose constructor looks up four views in the frame root.
 * bind only calls the constructor, and inflate goes through bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/** View binding for the news list: the list in its refresh container, and the alternate view container. */
public final class MFragmentN3kListBinding {
    public final FrameLayout mAlternateViewContainer;
    public final FrameLayout mN3kContentView;
    public final RecyclerView mN3kContentScrollView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    private final FrameLayout rootView;

    private MFragmentN3kListBinding(View root) {
        // Cast first: a root that is not a FrameLayout throws before any lookup.
        rootView = (FrameLayout) root;
        // Each lookup stores what it finds, null included, and none is checked. Apart from the
        // cast above, building this binding does not throw.
        mAlternateViewContainer = ViewBindings.findChildViewById(root, R.id.m_alternate_view_container);
        mN3kContentView = ViewBindings.findChildViewById(root, R.id.m_n3k_content_view);
        mN3kContentScrollView = ViewBindings.findChildViewById(root, R.id.m_n3k_content_scroll_view);
        mNewsListRefreshContainer = ViewBindings.findChildViewById(root, R.id.m_news_list_refresh_container);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout parameters. The view is attached only when attachToParent is
        // true.
        View view = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static MFragmentN3kListBinding bind(View view) {
        return new MFragmentN3kListBinding(view);
    }
}
