/*
 * Draws a group's picture as a 44 dp profile avatar, through a composable lambda object holding
 * the group entity.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.ui.common.ProfileAvatar

internal class GroupAvatar(
    private val group: GroupEntity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfileAvatar(group.picturePath, 44.dp)
    }
}
