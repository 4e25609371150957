/*
 * A toggle button's two looks, one when selected, one when unselected.
 */
package fi.selbenix.maggio.library.ui.config

class ToggleButtonConfig(val selected: ButtonConfig? = null, val unselected: ButtonConfig? = null)
