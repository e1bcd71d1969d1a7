package nl.jalnevia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.backup.AutoBackup
import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.update.ApkInstaller

internal class MainActivityCommandReceiver(
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val live = activity.controller
        if (live != null) {
            handleCommand(context, live, intent)
        } else {
            AppControllerHolder.scope.launch {
                val c = AppControllerHolder.getOrCreate(context)
                withContext(Dispatchers.Main) { handleCommand(context, c, intent) }
            }
        }
    }

    private fun handleCommand(context: Context, c: AppController, intent: Intent) {
        val arg = intent.getStringExtra("arg")
        when (intent.getStringExtra("cmd")) {
            "send" -> if (arg != null) c.send(arg)
            "resend" -> c.retryOldestPending()
            "pair" -> {
                val code = arg ?: return
                c.pairFromPastedCode(code)
            }
            "answer" -> c.callManager.answer(withVideo = arg == "video")

            "decline" -> c.callManager.decline()

            "hangup" -> c.callManager.hangUp()

            "lockpref" -> {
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
            "transfercode" -> AppControllerHolder.scope.launch { transferCode(arg, c) }
            "transferstart" -> {
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val fileName = parts[0]
                    val bytes = parts[1]
                    AppControllerHolder.scope.launch { transferStart(c, fileName, bytes) }
                }
            }

            "codectest" -> c.debugPairingCodecRoundTrip()

            "mycode" -> Log.d(
                "JalneViaCrypto",
                "My identity code (${c.myIdentityCode.length} chars): ${c.myIdentityCode}",
            )
            "sendtestfile" -> {
                val kb = arg?.toIntOrNull()
                if (kb != null) {
                    c.sendFile("test-${kb}KB.bin", "application/octet-stream", Random.nextBytes(kb * 1024))
                }
            }
            "dbbench" -> AppControllerHolder.scope.launch(Dispatchers.IO) { dbBench(context) }
            "updateavailable" -> {
                val available = c.updates.available.value.joinToString { "${it.appName} ${it.version}" }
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
                    Log.d("JalneViaCrypto", "Debug update verify: ${tampered ?: "OK"}")
                }
            }

            "deletecontact" -> if (arg != null) c.deleteContact(arg)
            "block" -> if (arg != null) c.setContactBlocked(arg, true)
            "unblock" -> if (arg != null) c.setContactBlocked(arg, false)
            "sharepicture" -> AppControllerHolder.scope.launch { sharePicture(c, context) }
            "group" -> AppControllerHolder.scope.launch { groupCommand(activity, c, arg) }
            "setselfpicture" -> if (arg != null)
                AppControllerHolder.scope.launch(Dispatchers.IO) { setSelfPicture(c, arg) }
            "removeselfpicture" -> c.removeSelfProfilePicture()
            "reshare" -> if (arg != null) c.requestReshare(arg)
            "refetchpicture" -> if (arg != null) c.requestProfilePictureRefresh(arg)
            "pairpicture" -> if (arg != null)
                AppControllerHolder.scope.launch { pairPicture(context, arg, c) }
            "wipeprofile" -> AppControllerHolder.scope.launch { wipeProfile(context, c) }
            "skippicturesends" -> {
                val secs = arg?.toLongOrNull() ?: 10L
                c.debugSkipPictureSendsUntil = System.currentTimeMillis() + secs * 1000L
            }
            "dropnextbundle" -> c.debugDropNextBundle = true
            "pushannounce" -> c.debugSimulatePushRegistrationChange()
            "pushannounceshift" -> {
                val ms = arg?.toLongOrNull()
                if (ms != null) c.debugShiftPushAnnounceTimes(ms)
            }

            "selftest" -> Log.d("JalneViaCrypto", "Self-test result: ${runSelfTest()}")

            "backupcreate" -> {
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val label = parts[0]
                    val uriStr = parts[1]
                    AppControllerHolder.scope.launch { backupCreate(uriStr, c, label) }
                }
            }
            "backuprestore" -> {
                val parts = arg?.split("|", limit = 2)
                if (parts?.size == 2) {
                    val label = parts[0]
                    val uriStr = parts[1]
                    AppControllerHolder.scope.launch { backupRestore(c, uriStr, label) }
                }
            }

            "autobackupshift" -> {
                val ms = arg?.toLongOrNull()
                if (ms != null) {
                    AppControllerHolder.scope.launch {
                        autoBackupShift(c, ms)
                    }
                }
            }
            "autobackupbattery" -> AutoBackup.debugBatteryPercent = arg?.toIntOrNull()
            "autobackuprun", "autobackupcheck" ->
                AppControllerHolder.scope.launch { runCommand(context, c, intent.getStringExtra("cmd")!!) }

            "switchapp" -> if (arg != null) c.switchNotificationApp(arg)
            "call" -> {
                val peer = c.peerAddressName
                if (peer != null) c.startCall(peer, asVideo = arg == "video")
            }
            "cancelsend" -> c.cancelSend()
        }
    }

}
