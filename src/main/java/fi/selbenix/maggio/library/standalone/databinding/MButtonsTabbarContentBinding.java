/*
 * Binds the views of the app bar and tab bar layout to typed fields. inflate creates the view from
 * the layout resource, adds it to a parent if asked, then hands it to bind. bind looks up each
 * required child by ID and builds the instance only when every child is found. The root
 * LinearLayout serves as both the root view and the tab bar content, so it needs no lookup.
 */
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
    /**
     * Holds the same LinearLayout as rootView, because bind passes the root view for both, so
     * changes made through either field affect one view.
     */
    public final LinearLayout mTabbarContent;
    public final LinearLayout mTopBarMiniplayerContainer;
    private final LinearLayout rootView;

    /**
     * Inflates with no parent and no attachment, so the root's XML layout parameters are not
     * resolved against any parent.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflation always passes attach=false and adds the view manually when attachToParent is true;
     * a null parent with attachToParent true throws.
     */
    public static MButtonsTabbarContentBinding inflate(LayoutInflater layoutInflater, ViewGroup parent, boolean attachToParent) {
        // Attach is false, so inflate returns the layout root itself, which bind needs for its
        // LinearLayout cast.
        View view = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // Binding happens after any addView, so when attachToParent is true the returned fields
        // refer to views already in the parent's hierarchy.
        return bind(view);
    }

    /**
     * Private because instances come only from bind, which calls this only after every argument
     * was found.
     */
    private MButtonsTabbarContentBinding(LinearLayout rootView, ImageView appLogo, ImageButton backButton, ImageButton bookmarkButton, ImageButton downloadsButton, ImageButton notificationsButton, ImageButton searchButton, ImageButton settingsButton, ImageButton shareButton, TextView title, ImageView centeredAppLogo, LinearLayout tabbarContent, LinearLayout miniplayerContainer) {
        this.rootView = rootView;
        this.mAppLogo = appLogo;
        this.mAppbarBackButton = backButton;
        this.mAppbarBookmarkButton = bookmarkButton;
        this.mAppbarDownloadsButton = downloadsButton;
        this.mAppbarNotificationsButton = notificationsButton;
        this.mAppbarSearchButton = searchButton;
        this.mAppbarSettingsButton = settingsButton;
        this.mAppbarShareButton = shareButton;
        this.mAppbarTitle = title;
        this.mCenteredAppLogo = centeredAppLogo;
        this.mTabbarContent = tabbarContent;
        this.mTopBarMiniplayerContainer = miniplayerContainer;
    }

    /**
     * Checks the children in a fixed order, from the app logo through the miniplayer container,
     * and stops at the first one that is absent. The nested branches record that single ID, so the
     * exception names only the first missing view, not all of them.
     */
    public static MButtonsTabbarContentBinding bind(View view) {
        int missingId;
        ImageView appLogo = ViewBindings.findChildViewById(view, R.id.m_app_logo);
        if (appLogo != null) {
            ImageButton backButton = ViewBindings.findChildViewById(view, R.id.m_appbar_back_button);
            if (backButton != null) {
                ImageButton bookmarkButton = ViewBindings.findChildViewById(view, R.id.m_appbar_bookmark_button);
                if (bookmarkButton != null) {
                    ImageButton downloadsButton = ViewBindings.findChildViewById(view, R.id.m_appbar_downloads_button);
                    if (downloadsButton != null) {
                        ImageButton notificationsButton = ViewBindings.findChildViewById(view, R.id.m_appbar_notifications_button);
                        if (notificationsButton != null) {
                            ImageButton searchButton = ViewBindings.findChildViewById(view, R.id.m_appbar_search_button);
                            if (searchButton != null) {
                                ImageButton settingsButton = ViewBindings.findChildViewById(view, R.id.m_appbar_settings_button);
                                if (settingsButton != null) {
                                    ImageButton shareButton = ViewBindings.findChildViewById(view, R.id.m_appbar_share_button);
                                    if (shareButton != null) {
                                        TextView title = ViewBindings.findChildViewById(view, R.id.m_appbar_title);
                                        if (title != null) {
                                            ImageView centeredAppLogo = ViewBindings.findChildViewById(view, R.id.m_centered_app_logo);
                                            if (centeredAppLogo != null) {
                                                // The cast runs before the miniplayer lookup, so a
                                                // root that is not a LinearLayout throws
                                                // ClassCastException even when the miniplayer
                                                // container is also missing.
                                                LinearLayout rootView = (LinearLayout) view;
                                                LinearLayout miniplayerContainer = ViewBindings.findChildViewById(view, R.id.m_top_bar_miniplayer_container);
                                                if (miniplayerContainer != null) {
                                                    // Argument order must match the constructor's
                                                    // parameter order. Several arguments are
                                                    // ImageButtons, so swapping two of them would still
                                                    // compile but wire the wrong views to the fields.
                                                    return new MButtonsTabbarContentBinding(rootView, appLogo, backButton, bookmarkButton, downloadsButton, notificationsButton, searchButton, settingsButton, shareButton, title, centeredAppLogo, rootView, miniplayerContainer);
                                                }
                                                missingId = R.id.m_top_bar_miniplayer_container;
                                            } else {
                                                missingId = R.id.m_centered_app_logo;
                                            }
                                        } else {
                                            missingId = R.id.m_appbar_title;
                                        }
                                    } else {
                                        missingId = R.id.m_appbar_share_button;
                                    }
                                } else {
                                    missingId = R.id.m_appbar_settings_button;
                                }
                            } else {
                                missingId = R.id.m_appbar_search_button;
                            }
                        } else {
                            missingId = R.id.m_appbar_notifications_button;
                        }
                    } else {
                        missingId = R.id.m_appbar_downloads_button;
                    }
                } else {
                    missingId = R.id.m_appbar_bookmark_button;
                }
            } else {
                missingId = R.id.m_appbar_back_button;
            }
        } else {
            missingId = R.id.m_app_logo;
        }
        // Reached only when a lookup returned null. getResourceName turns the recorded integer ID
        // into its full package:type/name form for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
