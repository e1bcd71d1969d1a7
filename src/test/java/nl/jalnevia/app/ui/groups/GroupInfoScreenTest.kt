/*
 * Checks that an admin leaving a group is asked to choose a successor, and that the choice reaches
 * the combined hand-over-and-leave callback. Both the group's admin and myAddress are "me", so the
 * screen is shown to the admin. Only bob has a label, so he appears as Bob in the dialog.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupInfoScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Every member belongs to g1 and gets an admission event id built from its address, for
     * example e-bob.
     */
    private fun member(address: String, admin: Boolean) =
        GroupMemberEntity("g1", address, null, joinedAt = 0, admissionEventId = "e-$address", isAdmin = admin)

    @Test fun adminHandsOverBeforeLeaving() {
        var handedTo: String? = null
        compose.setContent {
            GroupInfoScreen(
                group = GroupEntity(groupId = "g1", status = GroupStatus.ACTIVE, name = "Hikers", adminAddressName = "me"),
                members = listOf(member("me", true), member("bob", false)),
                labels = mapOf("bob" to MemberLabel("Bob", null)),
                myAddress = "me", joinRequests = emptyList(), inviteCandidates = emptyList(),
                onShare = {}, onSetMuted = {}, onOpenNotificationSettings = {}, onSetMemberHidden = { _, _ -> },
                onSaveSettings = {}, onResetCode = {}, onSetPicture = {}, onInvite = {}, onAnswerJoinRequest = { _, _ -> },
                onKick = {}, onHandOver = {}, onLeave = {}, onHandOverAndLeave = { handedTo = it }, onDelete = {},
            )
        }
        // performScrollTo needs a scrollable ancestor, so the button sits in scrolling content and
        // is brought into view before the click.
        compose.onNodeWithText("Leave group").performScrollTo().performClick()
        // Limiting the match to nodes inside a dialog keeps onNode from failing on a second Bob or
        // Leave elsewhere on the screen.
        compose.onNode(hasText("Bob") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Leave") and hasAnyAncestor(isDialog())).performClick()
        // The callback receives the address name bob, not the label Bob.
        assertEquals("bob", handedTo)
    }
}
