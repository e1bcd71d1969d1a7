package nl.jalnevia.app.ui.config

/**
 * Input check for the secret fields: accepts any string that is not empty and not only whitespace.
 */
internal val isNotBlankCheck: (String) -> Boolean = String::isNotBlank
