package nl.jalnevia.app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Registers this device's UnifiedPush endpoint and manages which distributor is used.
 */
object PushRegistrar {

    /** Package name of the Pulse distributor app, which is listed first. */
    const val PULSE_PACKAGE_NAME = "nl.jalnevia.pulse"

    /**
     * A UnifiedPush distributor the user can choose for receiving wake pushes.
     * [packageName] is the stable identity and what gets saved as the active
     * choice; [label] is what the picker shows.
     */
    data class NotificationApp(val packageName: String, val label: String)

    /** Installed UnifiedPush distributors, Pulse first then alphabetically. */
    fun installedNotificationApps(context: Context): List<NotificationApp> =
        UnifiedPush.getDistributors(context)
            .map { pkg -> NotificationApp(pkg, labelOf(context, pkg)) }
            .sortedWith(
                compareByDescending<NotificationApp> { it.packageName == PULSE_PACKAGE_NAME }
                    .thenBy { it.label.lowercase() },
            )

    /** The currently active distributor's package, or null if none is active. */
    fun activeNotificationApp(context: Context): String? = UnifiedPush.getSavedDistributor(context)

    /** A distributor package's user-facing name, falling back to the package itself. */
    fun labelOf(context: Context, packageName: String): String =
        try {
            val pm = context.packageManager
            // getApplicationInfo throws when the package isn't installed, and the catch then
            // yields the package name itself.
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: Exception) {
            packageName
        }

    /**
     * Switches the active distributor to [packageName]: unregister the current
     * endpoint, save the new distributor, then register to request a fresh
     * endpoint from it.
     */
    fun switchTo(context: Context, packageName: String) {
        // Order matters: unregister while the old distributor is still saved, then save the new
        // one, and only then register so the request goes to it.
        UnifiedPush.unregister(context)
        UnifiedPush.saveDistributor(context, packageName)
        UnifiedPush.register(context)
        Log.d(TAG, "Switched UnifiedPush distributor to $packageName — waiting for its endpoint.")
    }

    /** True iff at least one UnifiedPush distributor app is installed on this device. */
    fun hasDistributorAvailable(context: Context): Boolean =
        UnifiedPush.getDistributors(context).isNotEmpty()

    /**
     * Registers with the saved distributor if it is still installed; otherwise picks one (the OS
     * default if available, else the first installed) and registers with it.
     */
    fun ensureRegistered(context: Context) {
        val distributors = UnifiedPush.getDistributors(context)
        val saved = UnifiedPush.getSavedDistributor(context)
        // A saved distributor that is still installed is re-registered on every call, without
        // consulting the OS default.
        if (saved != null && distributors.contains(saved)) {
            UnifiedPush.register(context)
            return
        }
        if (saved != null) Log.w(TAG, "Saved UnifiedPush distributor '$saved' is no longer installed — picking a new one.")

        // Only the first of the timeout and the callback gets to decide.
        val decided = AtomicBoolean(false)
        // Falls through to the manual pick if tryUseDefaultDistributor doesn't call back in time.
        Handler(Looper.getMainLooper()).postDelayed({
            // The timer is posted before tryUseDefaultDistributor and never cancelled. After a
            // prompt callback it still fires at 3000 ms but finds decided already set.
            if (decided.compareAndSet(false, true)) {
                Log.w(TAG, "tryUseDefaultDistributor didn't call back within ${DEFAULT_DISTRIBUTOR_TIMEOUT_MS}ms — falling through to the manual pick.")
                pickManuallyAndRegister(distributors, context)
            }
        }, DEFAULT_DISTRIBUTOR_TIMEOUT_MS)
        UnifiedPush.tryUseDefaultDistributor(context) { usedSystemDefault ->
            if (!decided.compareAndSet(false, true)) {
                Log.d(TAG, "tryUseDefaultDistributor called back after the timeout fallback already ran — ignoring (pickedViaOsDefault=$usedSystemDefault).")
                return@tryUseDefaultDistributor
            }
            if (usedSystemDefault) {
                Log.d(TAG, "Saved UnifiedPush distributor via OS default: ${UnifiedPush.getSavedDistributor(context)}")
                UnifiedPush.register(context)
            } else {
                // No OS default was used: fall back to the first installed distributor.
                pickManuallyAndRegister(distributors, context)
            }
        }
    }

    private fun pickManuallyAndRegister(distributors: List<String>, context: Context) {
        // Uses the getDistributors order captured before the wait, not the Pulse-first order of
        // installedNotificationApps.
        val distributor = distributors.firstOrNull()
        // With no distributor installed, nothing is saved or registered, so a later
        // ensureRegistered call has to retry.
        if (distributor == null) {
            Log.w(TAG, "No UnifiedPush distributor installed — push signaling unavailable until one is (e.g. ntfy).")
            return
        }
        UnifiedPush.saveDistributor(context, distributor)
        Log.d(TAG, "Saved UnifiedPush distributor: $distributor")
        UnifiedPush.register(context)
    }
}

private const val TAG: String = "JalneViaPush"

/**
 * How long [PushRegistrar.ensureRegistered] waits for [UnifiedPush.tryUseDefaultDistributor] to call
 * back before it picks a distributor manually.
 */
private const val DEFAULT_DISTRIBUTOR_TIMEOUT_MS: Long = 3000L
