package nl.jalnevia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 37: the app starts on a new profile, onboarding takes a name, and the four tabs follow. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun onboardingThenBottomNavigation() {
        waitForText("Your name")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ada")
        rule.onAllNodes(hasText("Continue")).onFirst().performClick()
        waitForText("Done — I have one")
        rule.onAllNodes(hasText("Done — I have one")).onFirst().performClick()
        for (tab in listOf("Contacts", "Messages", "Groups", "Settings")) waitForText(tab)
        rule.onAllNodes(hasText("Settings")).onFirst().performClick()
        waitForText("Your display name")
    }
}
