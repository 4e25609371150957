/*
 * Binds the settings page: a linear root with a close button, a recycler view and a toolbar. bind
 * runs all three lookups, checks them together and then builds the binding. inflate builds the
 * view and delegates to bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding for the settings page layout.
 */
public final class MFragmentSettingsPageBinding {
    public final Button settingsCloseButton;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout settingsToolbar;
    private final LinearLayout rootView;

    private MFragmentSettingsPageBinding(LinearLayout rootView, Button closeButton, RecyclerView recyclerView, LinearLayout toolbar) {
        this.rootView = rootView;
        this.settingsCloseButton = closeButton;
        this.settingsRecyclerView = recyclerView;
        this.settingsToolbar = toolbar;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflated without attaching so the parent only shapes layout parameters.
        View view = layoutInflater.inflate(R.layout.m_fragment_settings_page, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    public static MFragmentSettingsPageBinding bind(View view) {
        // All three lookups run before any check, so one missing view does not stop the others
        // from being looked up.
        Button closeButton = ViewBindings.findChildViewById(view, R.id.settings_close_button);
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, R.id.settings_recycler_view);
        LinearLayout toolbar = ViewBindings.findChildViewById(view, R.id.settings_toolbar);
        // The message names the layout, not the missing view. A layout lacking only the toolbar
        // still reports the whole layout.
        if (closeButton == null || recyclerView == null || toolbar == null) {
            throw new NullPointerException("Missing a required view in " + view.getResources().getResourceName(R.layout.m_fragment_settings_page));
        }
        // The root must be a LinearLayout, or this cast throws.
        return new MFragmentSettingsPageBinding((LinearLayout) view, closeButton, recyclerView, toolbar);
    }
}
