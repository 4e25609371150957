/*
 * Binds a bookmark cell layout: a linear root holding an image, a name text and a selected-issue
 * overlay. inflate builds the view and hands it to bind. bind looks up the three children in that
 * order and throws naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class BookmarkCellBinding {
    public final ImageView mImage;
    public final TextView mName;
    public final View mSelectedIssueOverlay;
    private final LinearLayout rootView;

    private BookmarkCellBinding(LinearLayout rootView, ImageView mImage, TextView mName, View mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mName = mName;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static BookmarkCellBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated without attaching, so the parent only supplies layout parameters. The flag then
        // decides whether the view is added.
        View inflate = layoutInflater.inflate(R.layout.bookmark_cell, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static BookmarkCellBinding bind(View view) {
        // id always holds the id last tried, so the exception below names the first child that was
        // not found.
        int id = R.id.m_image;
        ImageView image = ViewBindings.findChildViewById(view, id);
        if (image != null) {
            id = R.id.m_name;
            TextView name = ViewBindings.findChildViewById(view, id);
            if (name != null) {
                id = R.id.m_selected_issue_overlay;
                View overlay = ViewBindings.findChildViewById(view, id);
                if (overlay != null) {
                    // The root is cast to LinearLayout, so a layout with another root type throws
                    // ClassCastException.
                    return new BookmarkCellBinding((LinearLayout) view, image, name, overlay);
                }
            }
        }
        // Reached only when a lookup returned null. The resource name comes from the id that
        // failed.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
