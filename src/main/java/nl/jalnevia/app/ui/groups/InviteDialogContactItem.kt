/*
 * Renders one selectable contact row for the invite dialog, toggling the contact's address name in
 * a snapshot list that the caller passes in and reads back as the selection. Because that list is
 * snapshot state, each add or remove recomposes the row, so the checkbox follows the list.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.ui.common.ProfileAvatar

/**
 * Lazylist-item voor een contact in de uitnodigingsdialoog: checkbox, profielfoto
 * en naam. De getoonde naam komt uit contactLabel(displayName).
 */
@Composable
internal fun LazyItemScope.InviteDialogContactItem(
    item: ContactEntity,
    chosen: SnapshotStateList<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                // Onthouden per contact; de keuze wordt bij het klikken opnieuw bepaald.
                onClick = remember(item) {
                    {
                        // Checking membership at click time keeps each address name at most once
                        // in chosen from this row.
                        if (item.addressName in chosen) {
                            chosen.remove(item.addressName)
                        } else {
                            chosen.add(item.addressName)
                        }
                    }
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so the checkbox only shows the state and the row's click does
        // the toggling.
        Checkbox(checked = item.addressName in chosen, onCheckedChange = null)
        ProfileAvatar(item.profilePicturePath, 32.dp)
        Text(
            text = contactLabel(item.displayName),
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
