/*
 * Binds the edition bookmarks layout, whose root is itself the RecyclerView, so bind has no
 * children to look up.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentEditionBookmarksBinding {
    public final RecyclerView recyclerView;
    private final RecyclerView rootView;

    private FragmentEditionBookmarksBinding(RecyclerView rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    public RecyclerView getRoot() {
        return this.rootView;
    }

    public static FragmentEditionBookmarksBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // The parent provides layout parameters without the view being attached. The flag below
        // decides the add.
        View inflate = layoutInflater.inflate(R.layout.fragment_edition_bookmarks, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static FragmentEditionBookmarksBinding bind(View view) {
        // The root and the recyclerView field are the same object. A root of any other type throws
        // ClassCastException here.
        RecyclerView recyclerView = (RecyclerView) view;
        return new FragmentEditionBookmarksBinding(recyclerView, recyclerView);
    }
}
