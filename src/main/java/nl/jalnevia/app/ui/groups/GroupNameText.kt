package nl.jalnevia.app.ui.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import nl.jalnevia.app.data.db.GroupEntity

/** Headline of a group row: the group name on one line, bold while unread. */
internal class GroupNameText(
    private val group: GroupEntity,
    private val unread: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // One line with ellipsis keeps long names from growing the row; bold marks unread.
        Text(
            text = group.name,
            fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
