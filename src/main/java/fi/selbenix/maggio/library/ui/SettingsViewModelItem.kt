package fi.selbenix.maggio.library.ui

/** A settings row: a title, a detail line, and a tap action or a choice among [options]. */
class SettingsViewModelItem(
    val title: String,
    var detail: String? = null,
    val options: List<String> = emptyList(),
    val selectedOption: Int = 0,
    val onSelected: (Int) -> Unit,
)
