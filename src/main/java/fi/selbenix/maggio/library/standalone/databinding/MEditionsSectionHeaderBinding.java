/*
 * Binds the editions section header: a linear root with an indicator view and a title text. bind
 * looks up the indicator, then the title, and stops at the first one missing. inflate only builds
 * the view, attaches it if asked and delegates to bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding {
    public final View mSectionIndicator;
    public final TextView mSectionTitle;
    private final LinearLayout rootView;

    private MEditionsSectionHeaderBinding(LinearLayout rootView, View mSectionIndicator, TextView mSectionTitle) {
        this.rootView = rootView;
        this.mSectionIndicator = mSectionIndicator;
        this.mSectionTitle = mSectionTitle;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MEditionsSectionHeaderBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated against the parent for layout parameters but not attached. Adding is left to
        // the flag.
        View inflate = layoutInflater.inflate(R.layout.m_editions_section_header, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MEditionsSectionHeaderBinding bind(View view) {
        // id is updated before each lookup, so a missing title is reported by the title's id, not
        // the indicator's.
        int id = R.id.m_section_indicator;
        View indicator = ViewBindings.findChildViewById(view, id);
        if (indicator != null) {
            id = R.id.m_section_title;
            TextView title = ViewBindings.findChildViewById(view, id);
            if (title != null) {
                // A root other than a LinearLayout throws ClassCastException here.
                return new MEditionsSectionHeaderBinding((LinearLayout) view, indicator, title);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
