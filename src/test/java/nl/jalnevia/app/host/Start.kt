package nl.jalnevia.app.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import nl.jalnevia.app.MainActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.push.DistributorStandIn
import stubs.push.PushServer

/**
 * The host of the app on this machine: boots JalneViaApplication and MainActivity under Robolectric and
 * reads commands from standard input, one a line (see README, "Start"). No job's logic lives here: it only
 * taps, types and answers what a device or a system app would (pickers, the QR scanner).
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        File(System.getProperty("java.io.tmpdir")).mkdirs() // the phone's data folder (start.dataDir)
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    /**
     * What the phone has around the app, in place before MainActivity starts: the notification app, registered on
     * the push server of this machine (started here unless another phone's Start already runs it on the port of
     * `jalnevia.pushPort`), and the update host pointed at stubs/update, served on port 18765 (by the first Start).
     */
    @get:Rule(order = 0) val device = object : ExternalResource() {
        override fun before() {
            val port = System.getProperty("jalnevia.pushPort", "8090").toInt()
            val pushUrl = runCatching { PushServer(port).start().url }.getOrDefault("http://127.0.0.1:$port")
            DistributorStandIn(ApplicationProvider.getApplicationContext(), pushUrl).install()
            if (System.getProperty("jalnevia.updateHost") == null) runCatching {
                val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0)
                files.createContext("/") { ex ->
                    val file = File("stubs/update", ex.requestURI.path.substringAfterLast('/'))
                    if (file.isFile) {
                        ex.sendResponseHeaders(200, file.length())
                        ex.responseBody.use { file.inputStream().copyTo(it) }
                    } else ex.sendResponseHeaders(404, -1)
                    ex.close()
                }
                files.start()
            }.also { System.setProperty("jalnevia.updateHost", "http://127.0.0.1:18765/") }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val END = String(charArrayOf('\u0000'))
    private var pickedFile: File? = null
    private var scannedText: String? = null

    @Test fun session() {
        ShadowLog.stream = System.out
        settle(3.0) // the app loads its profile before it shows a screen
        println("ready")
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(input::put); input.put(END) }
        while (true) {
            // While no command comes, the phone keeps running: its main thread takes what the network brought.
            val next = input.poll(20, TimeUnit.MILLISECONDS)
            if (next == null) { settle(0.0); continue }
            if (next === END) break
            val line = next.trim()
            if (line.isEmpty()) continue
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "show" -> show()
                    "tap" -> rule.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick()
                    "type" -> {
                        val (label, text) = arg.split("=", limit = 2)
                        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
                            .performTextReplacement(text)
                    }
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "shot" -> File(arg).outputStream().use {
                        rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    "cmd" -> {
                        val (name, value) = arg.split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
                        rule.activity.sendBroadcast(Intent(MainActivity.COMMAND_ACTION).setPackage(rule.activity.packageName)
                            .putExtra("cmd", name).putExtra("arg", value))
                    }
                    "wait" -> settle(arg.toDouble())
                    "pick" -> pickedFile = File(arg)
                    "scan" -> scannedText = arg
                    "quit" -> break
                    else -> println("? unknown command $cmd")
                }
                settle(0.3)
                println("ok $cmd")
            } catch (e: Throwable) {
                println("error $cmd: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
    }

    /** Lets the app's main thread, its coroutines and the network run for [seconds]. */
    private fun settle(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            answerPendingRequest()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < until)
        rule.waitForIdle()
    }

    /** Answers a document/picture picker with the file given by `pick`, the QR scanner with the text of `scan`. */
    private fun answerPendingRequest() {
        val activity = rule.activity
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult() ?: return
        val action = request.intent.action.orEmpty()
        val isScan = request.intent.component?.className?.contains("barcodescanner") == true ||
            action.contains("SCAN")
        val answer = when {
            isScan -> scannedText?.let { Intent().putExtra("SCAN_RESULT", it).putExtra("SCAN_RESULT_FORMAT", "QR_CODE") }
                .also { scannedText = null }
            else -> pickedFile?.let { Intent().setData(Uri.fromFile(it)) }.also { pickedFile = null }
        } ?: return
        shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    private fun show() {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.Role)?.toString(),
                c.getOrNull(SemanticsProperties.EditableText)?.let { "field[${c.getOrNull(SemanticsProperties.Text)?.joinToString()}]=\"$it\"" },
                c.getOrNull(SemanticsProperties.Text)?.takeIf { c.getOrNull(SemanticsProperties.EditableText) == null }?.joinToString(" "),
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            )
            if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
            node.children.forEach { walk(it, depth + if (parts.isEmpty()) 0 else 1) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
    }
}
