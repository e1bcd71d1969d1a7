/*
 * Renders the contacts list under Robolectric, opens Ann's menu by tapping her name and renames
 * her through the dialog. The assertion checks that the rename callback fired exactly once, with
 * the address name and the new text.
 */
package nl.jalnevia.app.ui.contacts

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import nl.jalnevia.app.data.db.ContactEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsListScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun listsContactsAndItsMenuRenames() {
        val ann = ContactEntity(addressName = "a1", identityKeyBytes = ByteArray(0), displayName = "Ann", createdAt = 0)
        val bob = ContactEntity(addressName = "b1", identityKeyBytes = ByteArray(0), displayName = "Bob", createdAt = 0)
        val renamed = mutableListOf<Pair<String, String>>()
        compose.setContent {
            // Only the seventh callback records anything. It stores the contact's address name
            // rather than its display name, so the assertion expects a1, not Ann.
            ContactsListScreen(listOf(bob, ann), {}, {}, {}, { _, _ -> }, {}, { c, n -> renamed += c.addressName to n },
                {}, {}, { _, _ -> }, {}, {}, { _, _ -> })
        }
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("Ann").performClick()
        compose.onNodeWithText("Rename").performClick()
        // Replacing rather than appending leaves the field holding exactly Annie, whatever text it
        // started with.
        compose.onNodeWithText("Name").performTextReplacement("Annie")
        compose.onNodeWithText("Save").performClick()
        assertEquals(listOf("a1" to "Annie"), renamed)
    }
}
