package fi.selbenix.maggio.library.reviews

// The prompt is offered once, after this many launches.
class ReviewPromptConfig(val launchesBeforePrompt: Int)
