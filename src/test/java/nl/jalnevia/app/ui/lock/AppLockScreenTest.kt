/*
 * Drives the PIN lock screen: a wrong entry shows the error and keeps the screen locked, and the
 * right one unlocks it. The verifier records every PIN it receives and accepts only 1234.
 */
package nl.jalnevia.app.ui.lock

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import nl.jalnevia.app.data.SecretType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun wrongPinStaysLockedRightPinUnlocks() {
        val tried = mutableListOf<String>()
        var unlocked = false
        compose.setContent {
            AppLockScreen(SecretType.PIN, biometricsEnabled = false, onVerifyCredential = { tried += it; it == "1234" },
                onUnlocked = { unlocked = true })
        }
        // The letter never reaches the verifier, which is why the first recorded attempt is 129
        // rather than 12a9.
        compose.onNodeWithText("PIN").performTextInput("12a9")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Incorrect, try again").assertExists()
        // The verifier must get exactly 1234 here, so the field has to be empty after the failed
        // try. Otherwise it would read 1291234.
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        // Lets pending work finish before tried and unlocked are read.
        compose.waitForIdle()
        assertEquals(listOf("129", "1234"), tried)
        assertEquals(true, unlocked)
    }
}
