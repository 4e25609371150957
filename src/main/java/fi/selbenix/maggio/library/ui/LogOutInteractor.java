/*
 * Signs the user out by clearing state across several collaborators in a fixed order. It clears
 * the analytics and debug-info signed-in flags, stored authorization and entitlements, optionally
 * the book library's user state, then the OAuth2 session and edition data. Each collaborator
 * except the user profile is fetched from Provider at call time and skipped when null.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder;

public final class LogOutInteractor {
    /**
     * Captured once at construction, unlike the other collaborators, which are fetched on each
     * logOut call.
     */
    private final UserProfile userProfile = Provider.INSTANCE.getUserProfile();

    /**
     * Each getter resolves its provider through get(). A null result means the component is
     * absent, and logOut skips the matching step.
     */
    private final EditionsStandalone getEditionsStandalone() {
        return Provider.INSTANCE.getEditionsStandalone().get();
    }

    private final EntitlementsProvider getEntitlementsProvider() {
        return Provider.INSTANCE.getEntitlementsProvider().get();
    }

    private final OAuth2LoginManager getOauth2LoginManager() {
        return Provider.INSTANCE.getOauth2LoginManager().get();
    }

    /**
     * resetBooks also resets the book library's user state; when false, book data is kept.
     */
    public final void logOut(boolean resetBooks) {
        LibraryAnalytics.INSTANCE.setSignedIn(false);
        AppDebugInfoProvider appDebugInfoProvider = AppDebugInfoProviderHolder.INSTANCE.getAppDebugInfoProvider();
        if (appDebugInfoProvider != null) {
            appDebugInfoProvider.setSignedIn(false);
        }
        // Called without a null check, unlike the other collaborators.
        this.userProfile.clearAuthorization();
        EntitlementsProvider entitlementsProvider = getEntitlementsProvider();
        if (entitlementsProvider != null) {
            entitlementsProvider.clearEntitlements();
        }
        if (resetBooks) {
            BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
            if (bookLibraryController != null) {
                bookLibraryController.resetUserState();
            }
        }
        OAuth2LoginManager oauth2LoginManager = getOauth2LoginManager();
        if (oauth2LoginManager != null) {
            oauth2LoginManager.logOut();
        }
        EditionsStandalone editionsStandalone = getEditionsStandalone();
        if (editionsStandalone != null) {
            editionsStandalone.cleanupOnLogout();
        }
    }
}
