/*
 * Renders one pending group invite as a row of a lazy list. The invite is looked up by the index
 * the list passes in, so that index must fall within the items this object was built with; the
 * answer buttons report through onAnswerInvite.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import nl.jalnevia.app.R
import nl.jalnevia.app.data.db.contactLabel
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import nl.jalnevia.app.data.db.GroupRequestEntity

/** Row of a pending group invite: headline, supporting text and the
 *  answer actions as trailing content. */
class InviteItemContent(
    private val items: List<GroupRequestEntity>,
    private val onAnswerInvite:
        ((String, String, Boolean) -> Unit),
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws when the index is out of range, for example index 3 with two invites.
        val inv = items[index]
        ListItem(
            headlineContent = { InviteHeadline(inv) },
            supportingContent = { InviteSupporting(inv) },
            trailingContent = { InviteActions(onAnswerInvite, inv) },
        )
    }
}

@Composable
internal fun InviteHeadline(inv: GroupRequestEntity) = Text(inv.groupName)

@Composable
internal fun InviteSupporting(inv: GroupRequestEntity) =
    Text(stringResource(R.string.groups_invited, contactLabel(inv.displayName)))

/** Decline or accept, keyed by the group and the inviter's address. */
@Composable
internal fun InviteActions(onAnswerInvite: (String, String, Boolean) -> Unit, inv: GroupRequestEntity) = Row {
    // Both buttons pass the same group id and inviter address; only the last argument differs,
    // false here and true for accept.
    TextButton(onClick = { onAnswerInvite(inv.groupId, inv.addressName, false) }) { Text(stringResource(R.string.groups_decline)) }
    TextButton(onClick = { onAnswerInvite(inv.groupId, inv.addressName, true) }) { Text(stringResource(R.string.groups_accept)) }
}
