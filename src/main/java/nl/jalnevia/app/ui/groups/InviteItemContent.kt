package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import nl.jalnevia.app.data.db.GroupRequestEntity

/** Row of a pending group invite: headline, supporting text and the
 *  answer actions as trailing content. */
class InviteItemContent(
    private val items: List<GroupRequestEntity>,
    private val onAnswerInvite:
        ((String, String, Boolean) -> Unit),
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be below items.size, so the item count given to the list must match this
        // list.
        val inv = items[index]
        // All three slots use the one invite read above, so they always describe the same request.
        ListItem(
            headlineContent = { InviteHeadline(inv) },
            supportingContent = { InviteSupporting(inv) },
            trailingContent = { InviteActions(onAnswerInvite, inv) },
        )
    }
}
