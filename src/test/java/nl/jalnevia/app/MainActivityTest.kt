package nl.jalnevia.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.pairing.ShareCode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.signal.libsignal.protocol.IdentityKeyPair

/**
 * The app as it starts on a new phone (one test, since the controller and its stores live for the
 * whole process): onboarding takes a name and the four tabs follow (jobs 1, 37); the add-contact
 * dialog shares this phone's code as the other phone reads it; a contact's chat,
 * opened from the contacts tab, hands a typed text to the controller's outbox (job 13); the debug
 * broadcast reaches the app and creates a group.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onAllNodes(hasText(text)).onFirst().performClick()

    @Test fun startOnboardChatAndDebugCommand() {
        waitForText("Your name")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ada")
        tap("Continue")
        waitForText("Done — I have one")
        tap("Done — I have one")
        for (tab in listOf("Contacts", "Messages", "Groups", "Settings")) waitForText(tab)

        val controller = rule.activity.controller!!
        // Add contact → Share → Code: the other phone reads this phone's identity from the shared text.
        rule.onAllNodes(hasContentDescription("Add contact")).onFirst().performClick()
        waitForText("Share")
        tap("Share")
        tap("Code")
        val chooser = generateSequence { shadowOf(rule.activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(controller.identityManager.addressName, PairingCodec.decodeIdentityFromQr(ShareCode.fromText(shared)!!).addressName)
        tap("Cancel")
        val bob = UUID.randomUUID().toString()
        controller.scope.launch {
            controller.contactRepository.upsertFromPairing(PairingIdentity(bob, IdentityKeyPair.generate().publicKey, "Bob", null))
        }
        tap("Contacts")
        waitForText("Bob")
        tap("Bob")
        tap("Send message")
        waitForText("Bob")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Hello Bob")
        tap("Send")
        // The text field is empty again; the text stands in the row of the outbox (staged, not yet delivered).
        waitForText("Hello Bob")
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasText("Sending…") or hasText("Waiting to send")).fetchSemanticsNodes().isNotEmpty()
        }

        rule.activity.sendBroadcast(
            Intent(MainActivity.COMMAND_ACTION).setPackage(rule.activity.packageName)
                .putExtra("cmd", "group").putExtra("arg", "create|Team"),
        )
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        tap("Groups")
        waitForText("Team")
    }
}
