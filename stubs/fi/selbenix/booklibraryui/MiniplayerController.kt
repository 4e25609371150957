// Stand-in for the books UI library's miniplayer (not served here): only its configuration.
package fi.selbenix.booklibraryui

class MiniplayerController {
    class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }
}
