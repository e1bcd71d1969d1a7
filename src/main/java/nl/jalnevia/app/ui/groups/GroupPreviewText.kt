/*
 * Builds the one-line supporting text of a group row. Each of the four listed statuses shows a
 * fixed note, and any other status falls back to the latest message, so a status note hides even
 * existing messages.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupLatestMessage
import nl.jalnevia.app.data.db.GroupStatus

/** Supporting line of a group row: the membership status, or else the latest
 *  message with its author, on one line. */
internal class GroupPreviewText(
    private val group: GroupEntity,
    private val latest: GroupLatestMessage?,
    private val unread: Boolean,
    private val myAddress: String,
    private val nameOf: ((String) -> String),
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val previewText =
            when (group.status) {
                GroupStatus.JOINING -> "Joining…"
                GroupStatus.AWAITING_APPROVAL -> "Waiting for the admin to let you in"
                GroupStatus.KICKED -> "You were removed by the admin"
                GroupStatus.REMOVED_INACTIVE ->
                    "You were removed after 30 days without contact"
                else ->
                    latest?.let {
                        // The own address gets a fixed label instead of going through nameOf, so
                        // nameOf only resolves other authors; with no latest message the fallback
                        // text is shown.
                        val author = if (it.author == myAddress) "You" else nameOf(it.author)
                        "$author: ${it.text}"
                    } ?: "No messages yet"
            }
        // Semibold, one step lighter than the bold headline, marks unread rows.
        Text(
            text = previewText,
            fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
