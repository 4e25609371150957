/*
 * Returns the saved articles' strings, or an empty set when any nullable step is null.
 */
package fi.selbenix.maggio.library

private object MaggioStandaloneAppConfigureNewsNetworking : Function0<Collection<String>> {
  override fun invoke() = Provider.savedArticlesService.get()?.value?.articles?.value
    ?: emptySet()
}
