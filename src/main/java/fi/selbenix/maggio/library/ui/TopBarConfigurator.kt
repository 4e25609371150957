/*
 * Sets up an app top bar: it decides which tool buttons show, gives them images and tints from a
 * TopBarConfig, shows a logo, a title or a back label, and wires click handlers. setupTopBarInView
 * is the entry point. It first runs configureTopBar for visibility, drawables and colours, then
 * configureTopBarButtonsActions for listeners. Both reach the buttons through toolButtonsFromView,
 * so the same string ids ("Search", "Bookmark", …) key the buttons list, toggleState, callbacks
 * and tint choice. The miniplayer helpers fetch or create a cached binding in the bar's miniplayer
 * container, but only when a book library controller exists.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.updateLayoutParams
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The back button, logo and title all forward taps to onBackButtonClicked, so when it is null
 * those taps do nothing. The tool buttons get a map of default actions, and entries in callbacks
 * with the same id replace those defaults.
 */
fun configureTopBarButtonsActions(
  bar: View,
  config: TopBarConfig?,
  callbacks: Map<String, () -> Unit>,
  onBackButtonClicked: (() -> Unit)? = null
) {
  val logo = bar.findViewById<ImageView>(R.id.m_app_logo)
  val title = bar.findViewById<TextView>(R.id.m_appbar_title)
  val backButton = bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)

  backButton.setOnClickListener {
    onBackButtonClicked?.invoke()
  }
  logo.setOnClickListener {
    onBackButtonClicked?.invoke()
  }

  title.setOnClickListener {
    onBackButtonClicked?.invoke()
  }

  // Settings and Search fall back to ColorGroup defaults when config or its sub-configs are null.
  // Search passes an empty URL template when no searchConfig is given.
  val topBarDefaultOnClickMap = mutableMapOf<String, () -> Unit>(
    "Settings" to {
      val settingsFragment = SettingsPageFragment.newInstance(
        true,
        config?.backgroundColor ?: ColorGroup.defaultBackground,
        config?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
      )
      Provider.fragmentPresenter.last { it.presentFragment(settingsFragment, FragmentPresenter.SETTINGS_TAG) }
    },
    "Notifications" to {
    },
    "Search" to {
      val fragment = SearchNewsFragment.create(
        config?.searchConfig?.searchBaseUrlTemplate ?: "",
        "Search",
        true,
        config?.backgroundColor ?: ColorGroup.defaultBackground
      )
      Provider.fragmentPresenter.last { it.presentFragment(fragment, "search") }
    }
  )

  // Caller-supplied actions override the defaults
  topBarDefaultOnClickMap.putAll(callbacks)
  // The named arguments select the private two-parameter overload below, not this function.
  configureTopBarButtonsActions(
      topBarView = bar,
      onClickMap = topBarDefaultOnClickMap
  )
}

/**
 * Each button found in the view gets a listener that looks up its id at tap time. An id with no
 * entry in onClickMap gives a button that does nothing when tapped.
 */
private fun configureTopBarButtonsActions(
  topBarView: View,
  onClickMap: Map<String, () -> Unit>
) {
  val buttons = toolButtonsFromView(topBarView)
  buttons.forEach { (id, button) ->
    button.setOnClickListener {
      onClickMap[id]?.invoke()
    }
  }
}

/**
 * There are three cases. WITH_BUTTONS only adjusts scale type and left margin and leaves the
 * drawable and visibility as they are. Otherwise, when the provider has a drawable, the logo is
 * shown and tapping it scrolls the current page to top (a no-op with a null scroller). In every
 * other case the logo is hidden.
 */
fun adjustAppLogo(
  context: Context,
  logoImageView: ImageView?,
  appLogoProvider: AppLogoProvider,
  navigationMode: NavigationMode?,
  appLogoPosition: AppLogoPosition,
  scroller: LibraryPageScroller? = null
) {
  if (navigationMode == NavigationMode.WITH_BUTTONS && logoImageView != null) {
    // The cast requires the logo's parent to be a LinearLayout. Any other parent throws
    // ClassCastException. The margin is changed on the existing params object.
    val params = logoImageView.layoutParams as LinearLayout.LayoutParams
    logoImageView.scaleType = ImageView.ScaleType.FIT_START
    params.leftMargin = context.resources.getDimension(
        R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
  } else if (appLogoProvider.appLogoDrawable != null && logoImageView != null) {
    logoImageView.setImageDrawable(appLogoProvider.appLogoDrawable)
    logoImageView.visibility = View.VISIBLE
    logoImageView.setOnClickListener {
      scroller?.scrollCurrentPageToTop()
    }
    val params = logoImageView.layoutParams as LinearLayout.LayoutParams

    // LEFT aligns the image to the start with the left-aligned margin. Every other position
    // centres it with the centred margin.
    if (appLogoPosition == AppLogoPosition.LEFT) {
      logoImageView.scaleType = ImageView.ScaleType.FIT_START
      params.leftMargin = context.resources.getDimension(
          R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
    } else {
      logoImageView.scaleType = ImageView.ScaleType.FIT_CENTER
      params.leftMargin = context.resources.getDimension(
          R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
    }
    // Assigning params back makes the view apply the new margin.
    logoImageView.layoutParams = params
  } else logoImageView?.visibility = View.GONE
}

/**
 * For Logo mode, LEFT uses the inline logo and any other position uses the centred one. Title and
 * Back hide both logos and show the text view. Hidden hides all three views.
 */
private fun configureTitle(
  topBarView: ViewGroup,
  titleMode: TopBarTitleMode,
  config: TopBarConfig?
) {
  var logoView = topBarView.findViewById<ImageView>(R.id.m_app_logo)
  val centeredLogoView = topBarView.findViewById<ImageView>(R.id.m_centered_app_logo)
  val titleView = topBarView.findViewById<TextView>(R.id.m_appbar_title)

  when (titleMode) {
    is TopBarTitleMode.Logo -> {
      if (titleMode.logoPosition == AppLogoPosition.LEFT) {
        logoView.visibility = View.VISIBLE
        centeredLogoView.visibility = View.GONE
      } else {
        logoView.visibility = View.GONE
        centeredLogoView.visibility = View.VISIBLE
        // Apply width from config if provided
        val logoWidth = config?.logoWidth
        // The centred logo's parent must be a FrameLayout. A configured logoWidth of 120 becomes
        // convertDpToPixels(context, 120) pixels. A null width keeps WRAP_CONTENT.
        centeredLogoView.updateLayoutParams<FrameLayout.LayoutParams> {
          width = if (logoWidth != null) {
            fi.selbenix.common.Helpers.convertDpToPixels(
              centeredLogoView.context,
              logoWidth.toInt()
            ).toInt()
          } else {
            FrameLayout.LayoutParams.WRAP_CONTENT
          }
        }
        // Retargeting logoView makes the drawable below land on whichever logo is visible.
        logoView = centeredLogoView
      }
      val appLogoProvider = AppLogoProvider(config)
      logoView.setImageDrawable(appLogoProvider.getAppLogoDrawableForTopBarWithButtons())
      titleView.visibility = View.GONE
    }

    is TopBarTitleMode.Title -> {
      logoView.visibility = View.GONE
      centeredLogoView.visibility = View.GONE
      titleView.visibility = View.VISIBLE
      titleView.text = titleMode.title
      configureTitleView(config, titleView, topBarView)
    }

    TopBarTitleMode.Back -> {
      logoView.visibility = View.GONE
      centeredLogoView.visibility = View.GONE
      titleView.visibility = View.VISIBLE
      // The text comes from the locale context held by LocaleContextHolder, so it follows that
      // locale, not topBarView's context.
      titleView.text = LocaleContextHolder.localeContext.getString(R.string.ui_back_button)
      configureTitleView(config, titleView, topBarView)
    }

    TopBarTitleMode.Hidden -> {
      logoView.visibility = View.GONE
      centeredLogoView.visibility = View.GONE
      titleView.visibility = View.GONE
    }
  }
}

/**
 * With a titleConfig, font, size (in sp, so it scales with the user's font setting) and colour all
 * come from it. Without one, only the colour is set, from backButtonColor or else the default
 * foreground, and font and size stay as the layout defines them.
 */
private fun configureTitleView(config: TopBarConfig?, titleView: TextView, topBarView: ViewGroup) {
  val titleConfig = config?.titleConfig
  if (titleConfig != null) {
    titleView.typeface = typeface(titleConfig.font)
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size)
    titleView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(topBarView.context))
  } else {
    val color = config?.backButtonColor?.colorForCurrentTheme(topBarView.context)
        ?: ColorGroup.defaultForeground.colorForCurrentTheme(topBarView.context)
    titleView.setTextColor(color)
  }
}

/**
 * The back button is only shown or hidden here; its click handling is set elsewhere. A tool button
 * is visible and enabled only when showButtons is true and its id is in buttons. Duplicates in
 * buttons change nothing, and every other button is hidden and disabled.
 */
private fun configureTopBar(
  topBarView: ViewGroup,
  config: TopBarConfig?,
  showBackButton: Boolean = false,
  showButtons: Boolean = true,
  buttons: List<String>,
  toggleState: Map<String, Boolean>,
  titleMode: TopBarTitleMode
) {
  val context = topBarView.context
  val backButton = topBarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
  backButton.visibility = if (showBackButton) View.VISIBLE else View.GONE

  config?.backButtonColor?.let {
    backButton.setTintColorFromInt(it.colorForCurrentTheme(context))
  }

  configureTitle(topBarView, titleMode, config)

  val buttonImagesProvider = TabBarButtonImagesProvider(config)

  val toolButtons = toolButtonsFromView(topBarView)

  toolButtons.onEach { (id, view) ->

    if (showButtons && buttons.contains(id)) {
      view.visibility = View.VISIBLE
      view.isEnabled = true

      // A toggle button with no entry in toggleState is drawn as inactive. A null drawable from
      // the provider leaves the current image in place.
      if (TopBarButtonIds.isToggleButton(id)) {
        val isActive = toggleState[id] ?: false
        buttonImagesProvider.drawableForToggleButtonId(id, isActive, context.resources)
            ?.let(view::setImageDrawable)
      } else {
        buttonImagesProvider.drawableForButtonId(id)?.let(view::setImageDrawable)
      }
      // The tint is chosen per id from its own sub-config. Bookmark uses the selected colour only
      // when toggleState["Bookmark"] is true and otherwise uses the unselected one. Ids not listed
      // here pass null.
      config?.let {
        view.setTintColorFromInt(
            when (id) {
              "Notifications" -> config.notificationsConfig?.colorGroup?.colorForCurrentTheme(
                  context
              )

              "Search" -> config.searchConfig?.searchColorGroup?.colorForCurrentTheme(
                  context
              )

              "Settings" -> config.settingsConfig?.colorGroup?.colorForCurrentTheme(
                  context
              )

              "Share" -> config.shareArticleConfig?.colorGroup?.colorForCurrentTheme(
                  context
              )

              "Bookmark" ->
                if (toggleState[id] == true) config.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(
                    context
                )
                else config.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)

              "Downloads" -> config.downloadsConfig?.colorGroup?.colorForCurrentTheme(
                  context
              )


              else -> null
            }
        )
      }
    } else {
      view.visibility = View.GONE
      view.isEnabled = false
    }
  }
  // The light variant is used regardless of the current theme.
  config?.backgroundColor?.let { topBarView.setBackgroundColor(it.light) }

  // Subscribing with empty handlers creates and caches the miniplayer binding as a side effect.
  // Errors such as a missing container or no book library are ignored, and the subscription is not
  // kept.
  miniplayerView(topBarView)
      .subscribeBy({ }, { })
}

fun defaultMiniplayerConfig(): MiniplayerController.Config =
  MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)

/**
 * The binding is mapped to a controller and then flat-mapped into an ongoing stream. The caller
 * owns the returned Disposable and must dispose it to stop that stream; its items and errors are
 * ignored.
 */
internal fun manageMiniplayer (topBarView: ViewGroup): Disposable =
    miniplayerView(topBarView)
        .map(::miniplayerControllerMapper)
        .toObservable()
        .flatMap(::miniplayerObservableMapper)
        .subscribeBy(onError = { }, onNext = { })

/**
 * Emits an error when no book library controller exists or the container is absent. The cache is
 * keyed by the container view, so createMiniplayerBinding runs only on the first call for a given
 * container, and later calls reuse that binding.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> =
    BooksGateway.hasBookLibraryControllerSingle()
        .map {
            if (it) {
                val containerView =
                    topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
                if (containerView != null) {
                    BindingCacheHolder.miniplayerCache.getOrPut(containerView) {
                        createMiniplayerBinding(containerView)
                    }
                } else throw(Exception("Miniplayer container not found"))
            } else throw(Exception("Books is not configured"))
        }

    /**
     * The content view m_tabbar_content must exist under view. The back button is shown exactly
     * when onBackButtonClicked is non-null. Appearance is configured before actions, and the
     * content view is returned to the caller.
     */
    fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackButtonClicked: (() -> Unit)? = null
): ViewGroup {
  val topBarContentView: ViewGroup = view.findViewById(R.id.m_tabbar_content)
  configureTopBar(
      topBarContentView,
      config,
      showBackButton = onBackButtonClicked != null,
      showButtons = true,
      buttons,
      toggleState,
      titleMode
  )

  configureTopBarButtonsActions(
      topBarContentView,
      config,
      callbacks,
      onBackButtonClicked
  )

  return topBarContentView
}

/**
 * Ids whose button is missing from the layout are left out of the map, so loops over it skip them
 * instead of failing.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    return mutableMapOf<String, ImageButton>().apply {
        topBarButtonForId(view, "Search")?.let { put("Search", it) }
        topBarButtonForId(view, "Notifications")?.let{ put("Notifications", it) }
        topBarButtonForId(view, "Settings")?.let {put("Settings", it) }
        topBarButtonForId(view, "Share")?.let { put("Share", it) }
        topBarButtonForId(view, "Bookmark")?.let {put("Bookmark", it)}
        topBarButtonForId(view, "Downloads")?.let{put("Downloads", it)}
    }
}

/**
 * Returns null for an unknown id, and also when the view has no child with the matching resource
 * id.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    return when (buttonId){
        "Search" -> topBarView.findViewById(R.id.m_appbar_search_button)
        "Downloads" -> topBarView.findViewById(R.id.m_appbar_downloads_button)
        "Share" -> topBarView.findViewById(R.id.m_appbar_share_button)
        "Settings" -> topBarView.findViewById(R.id.m_appbar_settings_button)
        "Bookmark" -> topBarView.findViewById(R.id.m_appbar_bookmark_button)
        "Notifications" -> topBarView.findViewById(R.id.m_appbar_notifications_button)
        else -> null
    }
}
