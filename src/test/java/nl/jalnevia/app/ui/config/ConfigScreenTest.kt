/*
 * Renders ConfigScreen with fixed values and callbacks that do nothing except for the display name
 * and read receipts, which store what they receive. The test saves a new display name and flips
 * the read receipts switch, then checks the values each callback got. The LinkManager it needs is
 * built from proxy hosts that are never meant to be called.
 */
package nl.jalnevia.app.ui.config

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.RetrySettings
import nl.jalnevia.app.link.LinkManager
import nl.jalnevia.app.link.LinkSync
import nl.jalnevia.app.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigScreenTest {
    @get:Rule val compose = createComposeRule()

    // The linked-computer section stays closed here, so its hosts are never asked anything.
    private inline fun <reified T> unusedHost(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test fun savesDisplayNameAndTogglesReadReceipts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Unconfined runs any coroutine launched in this scope at once on the calling thread, up
        // to its first suspension.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // LinkSync's database lambda throws if ever called, and both hosts are proxies whose
        // methods all return null; a host method returning a primitive would throw a
        // NullPointerException on that null.
        val link = LinkManager(scope, unusedHost(), LinkSync(scope, { error("unused") }, unusedHost()))
        var name: String? = null
        var readReceipts: Boolean? = null
        compose.setContent {
            // Only selfDisplayName "Ann" and sendReadReceipts true matter to the checks; the other
            // values just fill the required parameters.
            ConfigScreen(
                themeMode = ThemeMode.DARK, onThemeModeChange = {}, selfDisplayName = "Ann", onSelfDisplayNameChange = { name = it },
                retrySettings = RetrySettings.DEFAULT, onRetrySettingsChange = {}, showThreadPreview = false, onShowThreadPreviewChange = {},
                sendReadReceipts = true, onSendReadReceiptsChange = { readReceipts = it }, showThreadTimestamp = true, showThreadPictures = true,
                onShowThreadPicturesChange = {}, onShowThreadTimestampChange = {}, doNotReshareProfile = true, onDoNotReshareProfileChange = {},
                sharePictureInGroups = true, onSharePictureInGroupsChange = {}, onOpenNotificationSettings = {}, batteryOptimizationIgnored = true,
                onOpenBatteryOptimizationSettings = {}, showNameUpdateNotifications = false, onShowNameUpdateNotificationsChange = {},
                onRefetchAllNames = {}, blockedContacts = emptyList(), onUnblock = {}, maxFileSizeMb = 100, onMaxFileSizeMbChange = {},
                selfProfilePicturePath = null, onSelfProfilePictureChange = {}, onSelfProfilePictureRemove = {}, onRefetchAllProfilePictures = {},
                appLockEnabled = false, appLockHasCredential = false, onAppLockEnabledChange = {}, onSetupAppLock = { _, _ -> true },
                destructType = null, onSetupDestruct = { _, _ -> true }, onRemoveDestruct = {}, appLockBiometricsEnabled = false,
                appLockBiometricsAvailable = false, onAppLockBiometricsEnabledChange = {}, appLockTimeoutMinutes = 0,
                onAppLockTimeoutMinutesChange = {}, appLockRequiredToAnswerCalls = false, onAppLockRequiredToAnswerCallsChange = {},
                appLockShowCaller = true, onAppLockShowCallerChange = {}, onOpenInfo = {}, onOpenDistributorSetup = {},
                notificationApps = emptyList(), activeNotificationApp = null, onSwitchNotificationApp = {}, updateCheckEnabled = false,
                onUpdateCheckEnabledChange = {}, updateCheckIntervalDays = 7, onUpdateCheckIntervalDaysChange = {}, updateLastCheckAt = null,
                installedPulseVersion = null, onCheckForUpdates = {}, showNotice = {},
                backupManager = BackupManager(context, IdentityRepository(context)), onOpenTransfer = {}, link = link,
            )
        }
        // Opening the display name entry, replacing the field with "Bea" and pressing Save must
        // pass "Bea" to onSelfDisplayNameChange.
        compose.onNodeWithText("Your display name").performClick()
        compose.onNodeWithText("Display name").performTextReplacement("Bea")
        compose.onNodeWithText("Save").performClick()
        assertEquals("Bea", name)

        compose.onNodeWithText("Your display name").performClick()
        compose.onNodeWithText("Read receipts").performScrollTo().performClick()
        // onNode fails unless exactly one toggleable node is on screen; since read receipts start
        // on, clicking it must report false.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(false, readReceipts)
    }
}
