package fi.selbenix.maggio.library.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.rxjava.Observable

// The top bar's books miniplayer. The books UI is a stand-in: its miniplayer has no state to follow.

internal fun createMiniplayerBinding(container: ViewGroup): BooklibraryuiMiniplayerBinding =
    BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)

/**
 * A new controller every time; the binding is not read.
 */
internal fun miniplayerControllerMapper(@Suppress("UNUSED_PARAMETER") binding: BooklibraryuiMiniplayerBinding): MiniplayerController =
    MiniplayerController()

/**
 * An empty observable, so the miniplayer gets no updates.
 */
internal fun miniplayerObservableMapper(@Suppress("UNUSED_PARAMETER") controller: MiniplayerController): Observable<Unit> =
    Observable.empty()
