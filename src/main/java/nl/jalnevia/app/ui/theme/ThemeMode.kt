package nl.jalnevia.app.ui.theme

/** User-selectable theme. */
enum class ThemeMode { DARK, LIGHT, SYSTEM }
