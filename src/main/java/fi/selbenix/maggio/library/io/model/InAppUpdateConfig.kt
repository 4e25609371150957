package fi.selbenix.maggio.library.io.model

// "flexible" or "immediate", as the in-app update service calls its update types.
class InAppUpdateConfig(val updateType: String?)
