/*
 * Shows one active group with its latest message, then creates a group through the New group
 * dialog. The preview line Ann: see you comes from nameOf, which resolves the sender's address.
 * The creation half checks three things: the typed name arrives trimmed, the untouched description
 * arrives as an empty string, and the chosen approval mode reaches onCreateGroup.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupLatestMessage
import nl.jalnevia.app.data.db.GroupStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsListScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun listsGroupsAndCreatesOne() {
        var created: Triple<String, String, GroupJoinMode>? = null
        compose.setContent {
            GroupsListScreen(
                groups = listOf(GroupEntity(groupId = "g1", status = GroupStatus.ACTIVE, name = "Hikers")),
                latestMessages = listOf(GroupLatestMessage("g1", "ann-address", "see you", 5, false)),
                requests = emptyList(),
                nameOf = { "Ann" },
                myAddress = "me",
                nfcSupported = false,
                loadMyNfcCode = { ByteArray(0) },
                onOpenGroup = {},
                onShareGroup = {},
                onCreateGroup = { name, description, mode -> created = Triple(name, description, mode) },
                onScanToJoin = {},
                onPictureToJoin = {},
                onPasteToJoin = {},
                onNfcGroupCode = { null },
                onAnswerInvite = { _, _, _ -> },
                onCancelJoin = {},
                onRemoveEnded = {},
            )
        }
        compose.onNodeWithText("Hikers").assertExists()
        compose.onNodeWithText("Ann: see you").assertExists()

        compose.onNodeWithText("New group").performClick()
        // The padding spaces exercise trimming, because the callback must receive Climbers without
        // them.
        compose.onNodeWithText("Name").performTextInput(" Climbers ")
        // Selects the join mode that the assertion expects as GroupJoinMode.APPROVAL.
        compose.onNodeWithText("With approval").performClick()
        compose.onNodeWithText("Create").performClick()
        assertEquals(Triple("Climbers", "", GroupJoinMode.APPROVAL), created)
    }
}
