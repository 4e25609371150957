// Stand-in for the books UI library's miniplayer view binding (not served here): binds the small booklibraryui_miniplayer layout.
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fi.selbenix.maggio.library.standalone.R;

public final class BooklibraryuiMiniplayerBinding {
    private final FrameLayout rootView;

    private BooklibraryuiMiniplayerBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static BooklibraryuiMiniplayerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View view = layoutInflater.inflate(R.layout.booklibraryui_miniplayer, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return bind(view);
    }

    public static BooklibraryuiMiniplayerBinding bind(View view) {
        // A null view gives a binding with a null root in this stub, unlike generated view
        // bindings, which throw NullPointerException.
        return new BooklibraryuiMiniplayerBinding((FrameLayout) view);
    }
}
