/*
 * Flips a contact in or out of the chosen list by addressName, so tapping the same contact twice
 * clears it again.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.runtime.snapshots.SnapshotStateList
import nl.jalnevia.app.data.db.ContactEntity

/** Toggles [contact] in [chosen]. */
internal class ToggleContactAction(
    private val chosen: SnapshotStateList<String>,
    private val contact: ContactEntity,
) : () -> Unit {
    override fun invoke() {
        when {
            // A name already present is removed; otherwise it is added.
            chosen.contains(contact.addressName) -> chosen.remove(contact.addressName)
            else -> chosen.add(contact.addressName)
        }
    }
}
