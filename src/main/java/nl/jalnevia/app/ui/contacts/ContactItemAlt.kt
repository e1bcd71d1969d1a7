/*
 * Same row rendering as ContactItem, but typed as the receiver lambda LazyItemScope.(Int) -> Unit;
 * Kotlin treats that as the two-parameter function type, so invoke(scope, i) implements it.
 */
package nl.jalnevia.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import nl.jalnevia.app.data.db.ContactEntity

internal class ContactItemAlt(private val items: List<ContactEntity>, private val onSetFavorite: (ContactEntity, Boolean) -> Unit, private val menuContact: MutableState<ContactEntity?>, private val viewingPicturePath: MutableState<String?>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            val c = items[i]
            ContactRow(
                contact = c,
                onOpenMenu = { menuContact.value = c },
                onSetFavorite = onSetFavorite,
                onOpenProfilePicture = { viewingPicturePath.value = c.profilePicturePath },
            )
            HorizontalDivider()
        }
    }
}
