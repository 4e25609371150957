/*
 * Binds the latest editions layout: a swipe-to-refresh root containing a scroll view and a grid of
 * latest issues. inflate builds the view and passes it to bind. bind finds the grid first, then
 * the scroll view, and throws naming the id it failed on.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentLatestEditionsBinding {
    public final GridLayout mLatestIssuesList;
    public final NestedScrollView mLatestIssuesScrollView;
    private final SwipeRefreshLayout rootView;

    private FragmentLatestEditionsBinding(SwipeRefreshLayout rootView, GridLayout mLatestIssuesList, NestedScrollView mLatestIssuesScrollView) {
        this.rootView = rootView;
        this.mLatestIssuesList = mLatestIssuesList;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    }

    public SwipeRefreshLayout getRoot() {
        return this.rootView;
    }

    public static FragmentLatestEditionsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Passing the parent while not attaching gives the view the parent's layout parameters.
        // The add happens only when the flag is true.
        View inflate = layoutInflater.inflate(R.layout.fragment_latest_editions, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static FragmentLatestEditionsBinding bind(View view) {
        // id tracks the lookup in progress. If the grid is missing, the message names the grid's
        // id; if only the scroll view is missing, it names that one.
        int id = R.id.m_latest_issues_list;
        GridLayout list = ViewBindings.findChildViewById(view, id);
        if (list != null) {
            id = R.id.m_latest_issues_scroll_view;
            NestedScrollView scrollView = ViewBindings.findChildViewById(view, id);
            if (scrollView != null) {
                // The root must be a SwipeRefreshLayout, or this cast throws.
                return new FragmentLatestEditionsBinding((SwipeRefreshLayout) view, list, scrollView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
