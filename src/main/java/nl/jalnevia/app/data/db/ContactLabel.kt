@file:JvmName("ContactEntityKt")

package nl.jalnevia.app.data.db

/**
 * What a contact is shown as: their [ContactEntity.displayName] when set and not blank, otherwise
 * "New contact".
 */
fun ContactEntity.label(): String = contactLabel(displayName)

/** Same as [label]'s naming, for code that holds only the display name. */
fun contactLabel(displayName: String?): String = displayName?.takeIf { it.isNotBlank() } ?: "New contact"

/** How long an unconfirmed push announcement is retried before giving up. */
const val PUSH_ANNOUNCE_GIVE_UP_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
