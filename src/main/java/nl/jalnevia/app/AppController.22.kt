package nl.jalnevia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.ContactRepository
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.ui.common.NoticeCenter

class AppController(
    private val scope: CoroutineScope,
    private val context: Context,
    private val identityManager: IdentityManager,
    private val identityRepository: IdentityRepository,
    private val contactRepository: ContactRepository,
    val notices: NoticeCenter,
) {
    companion object {
        private const val TAG = "JalneViaCrypto"
        private const val NotificationAppActivationWaitTimeoutMillis = 20_000L
    }

    /**
     * Label of the notification app a switch is in progress to, or null when no switch runs.
     */
    val notificationAppSwitching: MutableState<String?> = mutableStateOf(null)

    /**
     * Activates [target] as the notification app and waits for a new push registration.
     * If none arrives in time, the previous notification app is activated again.
     */
    fun switchNotificationApp(target: String) {
        if (notificationAppSwitching.value != null) return
        val previous = PushRegistrar.activeNotificationApp(context)
        if (previous == target) return
        val targetLabel = PushRegistrar.labelOf(context, target)
        notificationAppSwitching.value = targetLabel
        scope.launch {
            try {
                // The registration before the switch, so a new one can be told apart.
                val mark = identityRepository.observePushRegistration().first()
                withContext(Dispatchers.Main) { PushRegistrar.activateProvider(context, target) }
                val arrived = withTimeoutOrNull(NotificationAppActivationWaitTimeoutMillis) {
                    identityRepository.observePushRegistration().first { it != mark }
                }
                if (arrived != null) {
                    markContactsIfPushRegistrationChanged(arrived)
                    // Keep a notice while contacts still await confirmation of our push registration.
                    if (contactRepository.observeAll().first()
                            .any { it.awaitsPushConfirmation() }
                    ) {
                        identityRepository.setNotificationAppSwitchNotice(targetLabel)
                    } else {
                        notices.show("JalneVia now uses $targetLabel.")
                    }
                } else {
                    Log.w(
                        TAG,
                        "No endpoint from $target within $NotificationAppActivationWaitTimeoutMillis ms " +
                            "— switching back to $previous.",
                    )
                    // Fall back to the previous notification app
                    if (previous != null) {
                        withContext(Dispatchers.Main) {
                            PushRegistrar.activateProvider(context, previous)
                        }
                    }
                    val previousLabel = previous?.let { PushRegistrar.labelOf(context, it) }
                    notices.show(
                        "Couldn't switch to $targetLabel — it didn't respond. If you've " +
                            "never opened it, open it once and try again." +
                            (previousLabel?.let { " JalneVia still uses $previousLabel." } ?: ""),
                    )
                }
            } finally {
                notificationAppSwitching.value = null
            }
        }
    }

    /**
     * Removes the switch notice once no contact, group-only ones aside, still awaits
     * confirmation of our push registration.
     */
    private suspend fun clearSwitchNoticeIfNobodyWaits() {
        val waiting = contactRepository.observeAll().first().any {
            it.awaitsPushConfirmation() && !it.groupOnly
        }
        if (!waiting) {
            Log.d(TAG, "No contact left waiting for our push registration — switch notice cleared.")
            identityRepository.setNotificationAppSwitchNotice(null)
        }
    }

    fun dismissNotificationAppSwitchNotice() {
        scope.launch {
            identityRepository.setNotificationAppSwitchNotice(null)
        }
    }

    /**
     * Round-trips own identity through the pairing codec and logs the results, for
     * testing/debugging purposes.
     */
    fun debugPairingCodecRoundTrip() {
        scope.launch {
            val push = identityRepository.observePushRegistration().first()
            val qr = PairingCodec.encodeIdentityForQr(identityManager, push)
            val fromQr = PairingCodec.decodeIdentityFromQr(qr)
            val fromPaste = PairingCodec.decodeIdentity(myIdentityCode)
            Log.d(
                TAG, "codectest: QR ${qr.length} bytes, share code " +
                        "${PairingCodec.encodeShareCode(identityManager, push).length} chars, internal code " +
                        "${myIdentityCode.length} chars (name='${fromPaste.displayName}')"
            )
            // compare the decoded QR identity with our own
            val addressOk = fromQr.addressName == identityManager.addressName
            val identityKeyOk = fromQr.identityKey == identityManager.store.identityKeyPair.publicKey
            val nameNull = fromQr.displayName == null
            val endpointOk = fromQr.pushRegistration?.endpoint == push?.endpoint
            val pubKeyOk = fromQr.pushRegistration?.pubKey?.trimEnd(*charArrayOf()) ==
                    push?.pubKey?.trimEnd(*charArrayOf())
            val authOk = fromQr.pushRegistration?.auth?.trimEnd(*charArrayOf()) ==
                    push?.auth?.trimEnd(*charArrayOf())
            // log output
            Log.d(TAG, "codectest: address $addressOk, " +
                    "identityKey $identityKeyOk, " +
                    "name null $nameNull, endpoint $endpointOk" + "" + "$pubKeyOk" +
                    ", auth $authOk")
        }
    }

}
