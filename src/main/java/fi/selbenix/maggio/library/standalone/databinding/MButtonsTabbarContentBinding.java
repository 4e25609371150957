package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * View binding for the tab bar content layout; every field holds a view from that layout, and the
 * root doubles as the tab bar content container.
 */
public final class MButtonsTabbarContentBinding {
    public final ImageView mAppLogo;
    public final ImageButton mAppbarBackButton;
    public final ImageButton mAppbarBookmarkButton;
    public final ImageButton mAppbarDownloadsButton;
    public final ImageButton mAppbarNotificationsButton;
    public final ImageButton mAppbarSearchButton;
    public final ImageButton mAppbarSettingsButton;
    public final ImageButton mAppbarShareButton;
    public final TextView mAppbarTitle;
    public final ImageView mCenteredAppLogo;
    public final LinearLayout mTabbarContent;
    public final LinearLayout mTopBarMiniplayerContainer;
    private final LinearLayout rootView;

    /**
     * Inflates with no parent and no attach, so layout params from a parent are not applied.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflation always passes attach=false and adds the view manually when z is true; a null
     * parent with z true throws.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    private MButtonsTabbarContentBinding(LinearLayout linearLayout, ImageView imageView, ImageButton imageButton, ImageButton imageButton2, ImageButton imageButton3, ImageButton imageButton4, ImageButton imageButton5, ImageButton imageButton6, ImageButton imageButton7, TextView textView, ImageView imageView2, LinearLayout linearLayout2, LinearLayout linearLayout3) {
        this.rootView = linearLayout;
        this.mAppLogo = imageView;
        this.mAppbarBackButton = imageButton;
        this.mAppbarBookmarkButton = imageButton2;
        this.mAppbarDownloadsButton = imageButton3;
        this.mAppbarNotificationsButton = imageButton4;
        this.mAppbarSearchButton = imageButton5;
        this.mAppbarSettingsButton = imageButton6;
        this.mAppbarShareButton = imageButton7;
        this.mAppbarTitle = textView;
        this.mCenteredAppLogo = imageView2;
        this.mTabbarContent = linearLayout2;
        this.mTopBarMiniplayerContainer = linearLayout3;
    }

    /**
     * Looks up each required child in a fixed order and stops at the first one absent, reporting
     * that ID by its resource name.
     */
    public static MButtonsTabbarContentBinding bind(View view) {
        int i;
        // Each lookup searches only within the given view, so a layout missing any of these IDs
        // cannot be bound.
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.m_app_logo);
        if (imageView != null) {
            ImageButton imageButton9 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_back_button);
            if (imageButton9 != null) {
                ImageButton imageButton10 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_bookmark_button);
                if (imageButton10 != null) {
                    ImageButton imageButton11 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_downloads_button);
                    if (imageButton11 != null) {
                        ImageButton imageButton12 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_notifications_button);
                        if (imageButton12 != null) {
                            ImageButton imageButton13 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_search_button);
                            if (imageButton13 != null) {
                                ImageButton imageButton14 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_settings_button);
                                if (imageButton14 != null) {
                                    ImageButton imageButton15 = (ImageButton) ViewBindings.findChildViewById(view, R.id.m_appbar_share_button);
                                    if (imageButton15 != null) {
                                        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.m_appbar_title);
                                        if (textView != null) {
                                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, R.id.m_centered_app_logo);
                                            if (imageView2 != null) {
                                                // The root view itself must be a LinearLayout; it is
                                                // passed both as root and as the tab bar content
                                                // field.
                                                LinearLayout linearLayout = (LinearLayout) view;
                                                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.m_top_bar_miniplayer_container);
                                                if (linearLayout2 != null) {
                                                    return new MButtonsTabbarContentBinding(linearLayout, imageView, imageButton9, imageButton10, imageButton11, imageButton12, imageButton13, imageButton14, imageButton15, textView, imageView2, linearLayout, linearLayout2);
                                                }
                                                i = R.id.m_top_bar_miniplayer_container;
                                            } else {
                                                i = R.id.m_centered_app_logo;
                                            }
                                        } else {
                                            i = R.id.m_appbar_title;
                                        }
                                    } else {
                                        i = R.id.m_appbar_share_button;
                                    }
                                } else {
                                    i = R.id.m_appbar_settings_button;
                                }
                            } else {
                                i = R.id.m_appbar_search_button;
                            }
                        } else {
                            i = R.id.m_appbar_notifications_button;
                        }
                    } else {
                        i = R.id.m_appbar_downloads_button;
                    }
                } else {
                    i = R.id.m_appbar_bookmark_button;
                }
            } else {
                i = R.id.m_appbar_back_button;
            }
        } else {
            i = R.id.m_app_logo;
        }
        // Only the first missing view is named, even if several are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
