/*
 * Runs the update flow against a local HTTP server that serves files from stubs/update by request
 * path and answers 404 for anything else. Each test points the jalnevia.updateHost property at
 * that server. The @After method clears the property, stops the server and cancels the coroutine
 * scope. One test checks the offered release and verifies its download; the other taps the Pulse
 * install button and inspects the installer intent and the cached APK.
 */
package nl.jalnevia.app.update

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.ui.onboarding.DistributorSetupScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the update check and the notification app's download against stubs/update, served on 127.0.0.1 as the update host. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The server binds the fixed loopback port 18765 and starts while the test instance is built.
     * A port already in use makes construction throw.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18765), 0).apply {
        createContext("/") { exchange ->
            val file = File("stubs/update", exchange.requestURI.path.removePrefix("/"))
            val bytes = if (file.isFile) file.readBytes() else null
            // A length of -1 tells HttpServer there is no body, which fits the 404. A known size
            // is sent as the content length.
            exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
            // Closing the body stream ends the exchange, so it is closed on the 404 path too.
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        start()
    }

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @After fun stop() {
        server.stop(0)
        scope.cancel()
        System.clearProperty("jalnevia.updateHost")
    }

    @Test fun offersTheNewerReleaseAndVerifiesItsDownload() = runBlocking {
        System.setProperty("jalnevia.updateHost", "http://127.0.0.1:18765/")
        val updates = UpdateManager(context, IdentityRepository(context), scope)
        // check() may return null. With !! and single(), the test fails unless exactly one release
        // is offered.
        val release = updates.check()!!.single()
        assertEquals("0.21.0", release.version)

        val file = ApkInstaller.downloadApk(context, release.url, "${release.packageName}-${release.version}.apk")
        // verify returns null when the file matches the package, size and hash. Any arbitrary
        // 64-character hash must instead yield a non-null result.
        assertNull(ApkInstaller.verify(context, file, release.packageName, release.size, release.sha256))
        assertNotNull(ApkInstaller.verify(context, file, release.packageName, release.size, "0".repeat(64)))
    }

    @Test fun pulseIsDownloadedAndHandedToTheInstaller() {
        System.setProperty("jalnevia.updateHost", "http://127.0.0.1:18765/")
        // Makes the shadow package manager report that this app may request package installs, so
        // that check does not block the install.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        compose.setContent { DistributorSetupScreen(onDone = {}) }
        compose.onNodeWithText("Install JalneVia Pulse (recommended)").performClick()
        // The download runs in the background, so the test waits up to 15 s.
        // peekNextStartedActivityForResult leaves the intent in place for the next line to take.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(compose.activity).nextStartedActivityForResult.intent.type)
        val apk = File(context.cacheDir, "updates/jalnevia-pulse.apk")
        // Parsing the cached file as an archive shows that a real APK with the Pulse package name
        // was written, not just that an intent was sent.
        assertEquals("nl.jalnevia.pulse", context.packageManager.getPackageArchiveInfo(apk.path, 0)?.packageName)
    }
}
