/*
 * Renders the licences screen and waits for the library list to load. It then checks that tapping
 * a library opens its licence's web page as an ACTION_VIEW intent. The intent is read back from
 * Robolectric's record of activities started on the application context.
 */
package nl.jalnevia.app.ui.info

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicensesScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun listsTheLibrariesAndOpensALicense() {
        compose.setContent { LicensesScreen(onOpenLibsignal = {}) }
        // produceLibraries reads res/raw/aboutlibraries.json off the main thread
        compose.waitUntil(5_000) { compose.onAllNodesWithText("AboutLibraries").fetchSemanticsNodes().isNotEmpty() }
        // Several libraries can carry this licence, so the test takes the first of all matches
        // instead of demanding a single node.
        compose.onAllNodesWithText("Apache License 2.0")[0].assertExists()

        // the JSON has no licence texts, so a tap opens the licence's page instead of a dialog
        compose.onNodeWithText("AboutLibraries").performClick()
        // nextStartedActivity removes and returns the recorded intent. It is null if nothing was
        // started, and the next line then throws.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", opened.dataString)
    }
}
