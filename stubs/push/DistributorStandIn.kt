// Stand-in for a UnifiedPush distributor app (the user's "notification app", e.g. ntfy), which would be another
// installed app, for an app running under Robolectric: it shows up in the package manager as an installed
// distributor, answers the connector's REGISTER broadcast with an endpoint on the push server stand-in ([PushServer]),
// and hands every body that arrives there, unchanged, to the app as the distributor's MESSAGE broadcast, so that the
// real connector decrypts it and calls the app's PushService.
package stubs.push

import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DistributorStandIn(
    private val app: Application,
    private val serverUrl: String,
    val packageName: String = "org.unifiedpush.distributor.standin",
    private val label: String = "Push stand-in",
) {
    /** The running fetch loop of each registration, by the connector's token. */
    private val fetchers = ConcurrentHashMap<String, Thread>()
    private val main = Handler(Looper.getMainLooper())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.`package` != packageName) return
            val token = intent.getStringExtra("token") ?: return
            when (intent.action) {
                ACTION_REGISTER -> thread(isDaemon = true) { register(token) }
                ACTION_UNREGISTER -> thread(isDaemon = true) { unregister(token) }
            }
        }
    }

    /**
     * Installs this distributor into the app's (Robolectric) device and lets the connector bind [pushService], by
     * default the app's own PushService (the manifest's service for action PUSH_EVENT).
     */
    fun install(pushService: Service = appPushService()): DistributorStandIn = apply {
        AndroidKeyStoreStandIn.install(File(app.filesDir, "android-keystore-standin"))
        val pm = shadowOf(app.packageManager)
        val component = ComponentName(packageName, "$packageName.Distributor")
        val appInfo = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label; it.name = label }
        pm.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = appInfo })
        pm.addOrUpdateReceiver(ActivityInfo().also {
            it.name = component.className
            it.packageName = packageName
            it.exported = true
            it.enabled = true
            it.applicationInfo = appInfo
        })
        pm.addIntentFilterForReceiver(component, IntentFilter(ACTION_REGISTER))
        app.registerReceiver(receiver, IntentFilter().apply { addAction(ACTION_REGISTER); addAction(ACTION_UNREGISTER) }, Context.RECEIVER_EXPORTED)
        // The connector binds the PushService (action PUSH_EVENT) to hand it each event.
        val bind = Intent(ACTION_PUSH_EVENT).setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, pushService.javaClass), pushService.onBind(bind))
    }

    private fun appPushService(): Service {
        val bind = Intent(ACTION_PUSH_EVENT).setPackage(app.packageName)
        val info = app.packageManager.queryIntentServices(bind, 0).first().serviceInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(info.name) as Class<Service>, bind).create().get()
    }

    private fun topicOf(token: String): String =
        MessageDigest.getInstance("SHA-256").digest("$packageName/${app.packageName}/$token".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

    private fun register(token: String) {
        val topic = topicOf(token)
        if (call("PUT", "/topic/$topic") != 200) {
            toApp(Intent(ACTION_REGISTRATION_FAILED).putExtra("token", token).putExtra("reason", "NETWORK"))
            return
        }
        toApp(Intent(ACTION_NEW_ENDPOINT).putExtra("token", token).putExtra("endpoint", "$serverUrl/up/$topic"))
        // Started only once it is in the map: its loop runs while it is the token's fetcher.
        val fetcher = thread(start = false, isDaemon = true, name = "distributor-$topic") { fetch(token, topic) }
        if (fetchers.putIfAbsent(token, fetcher) == null) fetcher.start()
    }

    private fun unregister(token: String) {
        fetchers.remove(token)?.interrupt()
        call("DELETE", "/topic/${topicOf(token)}")
        toApp(Intent(ACTION_UNREGISTERED).putExtra("token", token))
    }

    /** Fetches the topic's bodies one by one, as a distributor keeps its connection to its server. */
    private fun fetch(token: String, topic: String) {
        while (fetchers[token] === Thread.currentThread()) {
            try {
                val conn = URL("$serverUrl/poll/$topic").openConnection() as HttpURLConnection
                conn.readTimeout = 40_000
                when (conn.responseCode) {
                    200 -> {
                        val body = conn.inputStream.use { it.readBytes() }
                        toApp(Intent(ACTION_MESSAGE).putExtra("token", token).putExtra("bytesMessage", body)
                            .putExtra("id", UUID.randomUUID().toString()))
                    }
                    404 -> call("PUT", "/topic/$topic") // the server forgot the topic (restarted): subscribe again
                }
                conn.disconnect()
            } catch (e: IOException) {
                try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
            }
        }
    }

    private fun call(method: String, path: String): Int =
        try {
            (URL(serverUrl + path).openConnection() as HttpURLConnection).run {
                requestMethod = method
                responseCode.also { disconnect() }
            }
        } catch (e: IOException) {
            -1
        }

    private fun toApp(intent: Intent) {
        main.post { app.sendBroadcast(intent.setPackage(app.packageName)) }
    }

    companion object {
        const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
        const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
        const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_PUSH_EVENT = "org.unifiedpush.android.connector.PUSH_EVENT"
    }
}
