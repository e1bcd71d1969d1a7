/*
 * Takes broadcast intents that carry a "cmd" string extra and an optional "arg" string extra, and
 * hands each command to the app controller, its call manager, or app-wide objects such as the lock
 * session, auto backup and the APK installer. onReceive picks the controller first: the activity's
 * own one if it is already set, otherwise one from AppControllerHolder, reached inside a coroutine
 * on that holder's scope. Either way, handleCommand then runs on the main thread. Slower commands
 * are launched as coroutines on AppControllerHolder.scope, some on Dispatchers.IO, so
 * handleCommand returns without waiting for them. Unknown commands and missing or malformed
 * arguments are ignored without any log.
 */
package nl.jalnevia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.backup.AutoBackup
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.update.ApkInstaller

internal class MainActivityCommandReceiver(
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The activity's controller is unset until its first composition has run.
        val live = runCatching { activity.controller }.getOrNull()
        if (live != null) {
            handleCommand(context, live, intent)
        } else {
            // getOrCreate runs off the main thread inside the scope coroutine, and withContext
            // then switches back to Dispatchers.Main, so commands run on the same thread as in the
            // live-controller branch.
            AppControllerHolder.scope.launch {
                val c = AppControllerHolder.getOrCreate(context)
                withContext(Dispatchers.Main) { handleCommand(context, c, intent) }
            }
        }
    }

    private fun handleCommand(context: Context, c: AppController, intent: Intent) {
        val arg = intent.getStringExtra("arg")
        // A null or unrecognised cmd matches no branch, so the broadcast has no effect.
        when (intent.getStringExtra("cmd")) {
            "send" -> if (arg != null) c.send(arg)
            "resend" -> c.retryOldestPending()
            "pair" -> {
                // Without an arg, "pair" returns before calling the controller.
                val code = arg ?: return
                c.pairFromPastedCode(code)
            }
            "answer" -> c.callManager.answer(withVideo = arg == "video")

            "decline" -> c.callManager.decline()

            "hangup" -> c.callManager.hangUp()

            "lockpref" -> {
                // An arg of "name=true" splits into ["name", "true"]. toBoolean gives true only
                // for "true" in any letter case. An arg like "a=b=c" splits into three parts and
                // is dropped.
                val parts = arg?.split("=")
                if (parts?.size == 2) c.debugSetCallLockPref(parts[0], parts[1].toBoolean())
            }
            "lockapp" -> AppLockSession.debugLock()
            "setlockpin" -> {
                if (arg != null) c.debugSetLockPin(arg)
            }

            "camera" -> c.callManager.toggleCamera()
            "speaker" -> c.callManager.toggleSpeaker()
            "mute" -> c.callManager.toggleMute()
            "transfercode" -> AppControllerHolder.scope.launch { debugTransferCode(arg.orEmpty(), c) }
            "transferstart" -> {
                // limit = 2 splits only at the first "|", so the code may itself contain "|":
                // "x|ab|cd" gives role "x" and code "ab|cd".
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val role = parts[0]
                    val code = parts[1]
                    AppControllerHolder.scope.launch { debugTransferStart(c, role, code) }
                }
            }

            "codectest" -> c.debugPairingCodecRoundTrip()

            "mycode" -> Log.d(
                "JalneViaCrypto",
                "My identity code (${c.myIdentityCode.length} chars): ${c.myIdentityCode}",
            )
            "sendtestfile" -> {
                // An arg of "64" sends 64 * 1024 = 65536 random bytes named "test-64KB.bin". A
                // non-numeric arg sends nothing.
                val kb = arg?.toIntOrNull()
                if (kb != null) {
                    c.sendFile("test-${kb}KB.bin", "application/octet-stream", Random.nextBytes(kb * 1024))
                }
            }
            "dbbench" -> AppControllerHolder.scope.launch(Dispatchers.IO) { runDbBenchDebug(context) }
            "updateavailable" -> {
                val available = c.updates.available.value.joinToString { "${it.appName} ${it.version}" }
                // An empty list joins to an empty string, which ifEmpty logs as "nothing".
                Log.d("JalneViaCrypto", "Debug update available: ${available.ifEmpty { "nothing" }}")
            }
            "updatefake" -> c.updates.debugInstalledVersion = arg
            "updatecheck" -> {
                AppControllerHolder.scope.launch {
                    val found = c.updates.check()
                    Log.d("JalneViaCrypto", "Debug update check: $found")
                }
            }
            "updateverify" -> {
                if (arg != null) {
                    val tampered =
                        ApkInstaller.verify(
                            context,
                            File(arg),
                            context.packageName,
                            null,
                            null,
                        )
                    // A non-null result from verify is logged as it is, and a null result is
                    // logged as "OK".
                    Log.d("JalneViaCrypto", "Debug update verify: ${tampered ?: "OK"}")
                }
            }

            "deletecontact" -> if (arg != null) c.deleteContact(arg)
            "block" -> if (arg != null) c.setContactBlocked(arg, true)
            "unblock" -> if (arg != null) c.setContactBlocked(arg, false)
            "sharepicture" -> AppControllerHolder.scope.launch { debugSharePicture(c, context) }
            "group" -> AppControllerHolder.scope.launch { runGroupCommandDebug(activity, c, arg) }
            "setselfpicture" -> if (arg != null)
                AppControllerHolder.scope.launch(Dispatchers.IO) { setProfilePictureFromFile(c, arg) }
            "removeselfpicture" -> c.removeSelfProfilePicture()
            "reshare" -> if (arg != null) c.requestReshare(arg)
            "refetchpicture" -> if (arg != null) c.requestProfilePictureRefresh(arg)
            "pairpicture" -> if (arg != null)
                AppControllerHolder.scope.launch { logPictureQrDebug(context, arg, c) }
            "wipeprofile" -> AppControllerHolder.scope.launch { wipeProfile(context, c) }
            "skippicturesends" -> {
                // With no arg or a non-numeric one the window is 10 seconds. With "30" the
                // deadline is the current time plus 30000 ms.
                val secs = arg?.toLongOrNull() ?: 10L
                c.debugSkipPictureSendsUntil = System.currentTimeMillis() + secs * 1000L
            }
            "dropnextbundle" -> c.debugDropNextBundle = true
            "pushannounce" -> c.debugSimulatePushRegistrationChange()
            "pushannounceshift" -> {
                val minutes = arg?.toLongOrNull()
                if (minutes != null) c.debugShiftPushAnnounceTimes(minutes)
            }

            "selftest" -> Log.d("JalneViaCrypto", "Self-test result: ${runSelfTest()}")

            "backupcreate" -> {
                // The PIN is everything before the first "|" and the path is the rest, so the path
                // may contain "|" but the PIN may not.
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val pin = parts[0]
                    val path = parts[1]
                    AppControllerHolder.scope.launch { debugBackupCreate(path, c, pin) }
                }
            }
            "backuprestore" -> {
                // This uses the same "pin|path" format as backupcreate. An arg without "|" gives
                // one part and starts nothing.
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val pin = parts[0]
                    val path = parts[1]
                    AppControllerHolder.scope.launch { debugBackupRestore(c, path, pin) }
                }
            }

            "autobackupshift" -> {
                // Only a whole number of hours starts the coroutine. A missing or non-numeric arg
                // is ignored.
                val hours = arg?.toLongOrNull()
                if (hours != null) {
                    AppControllerHolder.scope.launch {
                        recordAutoBackupAge(c, hours)
                    }
                }
            }
            "autobackupbattery" -> AutoBackup.debugBatteryPercent = arg?.toIntOrNull()
            "autobackuprun", "autobackupcheck" ->
                AppControllerHolder.scope.launch { runAutoBackupDebug(context, c, intent.getStringExtra("cmd")!!) }

            "switchapp" -> if (arg != null) c.switchNotificationApp(arg)
            "call" -> {
                val peer = c.getPeerAddressName()
                // A call starts only when the controller reports a peer name. An arg of "video"
                // makes it a video call, and anything else a non-video one.
                if (peer != null) c.startCall(peer, video = arg == "video")
            }
            "cancelsend" -> c.cancelSend()
        }
    }

    /** Debug: round-trips a chat envelope through the envelope codec; "OK" or what went wrong. */
    private fun runSelfTest(): Any = runCatching {
        val chat = MessageEnvelope.Chat(UUID.randomUUID().toString(), System.currentTimeMillis(), "self-test")
        // The decoded envelope is compared with the original using ==. Any exception thrown while
        // encoding or decoding is caught by runCatching and reported as "failed: " followed by the
        // exception.
        val back = MessageEnvelopeCodec.decode(MessageEnvelopeCodec.encode(chat))
        if (back == chat) "OK" else "envelope codec gave $back"
    }.getOrElse { "failed: $it" }

}
