package nl.jalnevia.app.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlin.math.abs
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.test.StandardTestDispatcher
import nl.jalnevia.app.MainActivity
import nl.jalnevia.app.allowRequestedPermissions
import nl.jalnevia.app.backup.FolderDocumentsProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import stubs.push.DistributorStandIn
import stubs.push.PushServer

/**
 * The host of the app on this machine (see README, "Start"). `Start` itself is the phone's power button: it runs
 * the push server and the update host of this machine (unless another phone's Start already does) and starts the
 * phone, a JVM of its own that boots JalneViaApplication and MainActivity under Robolectric ([StartSession]), hands
 * it the command lines of standard input, and starts it again on the same data when the app restarts itself
 * (`close`, `open` and `restart` switch the phone off and on). No job's logic lives here: it only taps, types and
 * answers what a device or a system app would (pickers, the QR scanner, permission requests).
 */
object Start {
    const val RESTART = 3 // the phone's exit code when the app restarted itself
    const val CRASHED = 4 // the phone's exit code when the app stopped on an uncaught exception

    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("start.child") == null) return power()
        File(System.getProperty("java.io.tmpdir")).mkdirs() // the phone's data folder (start.dataDir)
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Runs the phone, switching it on again when the app restarts itself. */
    private fun power() {
        File(System.getProperty("java.io.tmpdir")).mkdirs()
        val port = System.getProperty("jalnevia.pushPort", "8090").toInt()
        val quota = System.getProperty("start.pushQuota")?.toIntOrNull() ?: Int.MAX_VALUE // messages a topic takes a day
        runCatching { PushServer(port, quota).start() } // else another phone's Start runs it
        val extra = mutableListOf<String>()
        if (System.getProperty("jalnevia.updateHost") == null) {
            runCatching { serveFolder(File("stubs/update"), 18765) }
            extra += "-Djalnevia.updateHost=http://127.0.0.1:18765/"
        }
        val java = ProcessHandle.current().info().command().orElse("java")
        val command = listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments + extra +
            listOf("-Dstart.child=true", "-cp", System.getProperty("java.class.path"), Start::class.java.name)
        var phone: Process? = null
        val lock = Object()
        val held = mutableListOf<String>() // lines the ending phone didn't take, for the one that comes up next
        fun send(p: Process, line: String) =
            p.outputStream.runCatching { write("$line\n".toByteArray()); flush() }.onFailure { held += line }
        fun open() {
            val p = ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            phone = p
            held.toList().also { held.clear() }.forEach { send(p, it) }
            thread(isDaemon = true) {
                val code = p.waitFor()
                synchronized(lock) {
                    if (phone !== p) return@thread // closed on purpose
                    when (code) {
                        RESTART -> { println("the app restarts"); open() }
                        CRASHED -> { println("the app has stopped ('open' starts it again)"); phone = null }
                        else -> exitProcess(code)
                    }
                }
            }
        }
        fun close() {
            val p = synchronized(lock) { phone.also { phone = null } } ?: return
            p.outputStream.runCatching { write("quit\n".toByteArray()); this.close() } // the stream's close, not ours
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        synchronized(lock) { open() }
        for (line in generateSequence(::readLine)) {
            when (line.trim()) {
                "close" -> { close(); println("ok close") }
                "open" -> { synchronized(lock) { if (phone == null) open() }; println("ok open") }
                "restart" -> { close(); synchronized(lock) { open() }; println("ok restart") }
                "quit" -> break
                else -> synchronized(lock) {
                    val p = phone ?: return@synchronized println("error ${line.substringBefore(' ')}: the phone is closed ('open' starts it)")
                    send(p, line)
                }
            }
        }
        close()
        exitProcess(0)
    }

    /** The update host: the files of [folder] by their names, on 127.0.0.1:[port]. */
    private fun serveFolder(folder: File, port: Int) {
        val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        files.createContext("/") { ex ->
            val file = File(folder, ex.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { file.inputStream().copyTo(it) }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        files.start()
    }
}

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // a common phone's screen
class StartSession {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * What the phone has around the app, in place before MainActivity starts: its data kept in `phone/` of the data
     * folder (so the app finds it again when started anew), and the notification app (`start.notificationApp`),
     * registered on the push server of this machine (port `jalnevia.pushPort`).
     */
    @get:Rule(order = 0) val device = object : ExternalResource() {
        override fun before() {
            val data = File(app.applicationInfo.dataDir)
            val kept = File(System.getProperty("java.io.tmpdir"), "phone").apply { mkdirs() }
            data.listFiles()?.forEach { if (!File(kept, it.name).exists()) it.renameTo(File(kept, it.name)) }
            data.deleteRecursively()
            Files.createSymbolicLink(data.toPath(), kept.absoluteFile.toPath())
            // the app's content providers start with its process, as the phone starts them (WorkManager's startup)
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
                .filter { app.contentResolver.acquireContentProviderClient(it.authority).also { c -> c?.close() } == null }
                .forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority)
                }
            val port = System.getProperty("jalnevia.pushPort", "8090").toInt()
            val notificationApp = System.getProperty("start.notificationApp") ?: "org.unifiedpush.distributor.standin"
            DistributorStandIn(app, "http://127.0.0.1:$port", notificationApp).install()
            if (documentsFolder.isFile) openDocumentsFolder(File(documentsFolder.readText()))
        }
    }

    /** An exception in a screen (its composition, layout or effects) stops the app, as on a phone. */
    private var crashed = false
    private val crash = object : RootForTest.UncaughtExceptionHandler {
        override fun onUncaughtException(t: Throwable) { Log.e("AndroidRuntime", "FATAL EXCEPTION: main", t); crashed = true }
    }

    // Compose's coroutines are queued and run on the main thread, as on a phone (not where they resumed).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher() +
        CoroutineExceptionHandler { _, e -> crash.onUncaughtException(e) })

    private val END = String(charArrayOf('\u0000'))
    private val documentsFolder = File(System.getProperty("java.io.tmpdir"), "documents-folder")
    private val keptLines = File(System.getProperty("java.io.tmpdir"), "kept-lines")
    private var pickedFile: File? = null
    private var scannedText: String? = null
    /** The app's own activities started on top of MainActivity, the front one last. */
    private val started = mutableListOf<ActivityController<out Activity>>()
    private val pending = mutableListOf<Pair<Activity, Intent>>()
    private val shownNotifications = mutableMapOf<String, String>()

    private val front: Activity get() = started.lastOrNull()?.get() ?: rule.activity

    @Test fun session() {
        ShadowLog.stream = System.out
        rule.mainClock.autoAdvance = false
        // the app loads its profile before it shows a screen
        val until = System.currentTimeMillis() + 30_000
        do settle(0.5) while (roots().none { r -> r.all().any { it.texts().isNotEmpty() } } && System.currentTimeMillis() < until)
        println("ready")
        val input = LinkedBlockingQueue<String>()
        // Lines that come once the app restarts itself are kept for the phone that comes up next; once it stopped, refused.
        var ending = false
        fun leftOver(line: String) =
            if (restarting()) keptLines.appendText("$line\n") else println("error ${line.substringBefore(' ')}: the app has stopped")
        if (keptLines.isFile) { keptLines.readLines().forEach(input::put); keptLines.delete() }
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { synchronized(input) { if (ending) leftOver(it) else input.put(it) } }
            input.put(END)
        }
        while (!restarting() && !crashed) {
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
                    "tap" -> tap(arg)
                    "toggle" -> toggle(arg)
                    "type" -> {
                        val (label, text) = arg.split("=", limit = 2)
                        val field = find { n -> n.config.contains(SemanticsActions.SetText) && n.texts().any { label in it } }
                            ?: error("no field $label")
                        reveal(field)
                        act(field, SemanticsActions.SetText) { it(AnnotatedString(text)) }
                    }
                    "back" -> back()
                    "shot" -> shot(File(arg))
                    "cmd" -> {
                        val (name, value) = arg.split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
                        app.sendBroadcast(Intent(MainActivity.COMMAND_ACTION).setPackage(app.packageName)
                            .putExtra("cmd", name).putExtra("arg", value))
                    }
                    "wait" -> settle(arg.toDouble())
                    "pick" -> pickedFile = File(arg)
                    "scan" -> scannedText = if (arg.startsWith("@")) String(File(arg.drop(1)).readBytes(), Charsets.ISO_8859_1) else arg
                    "notifications" -> notifications().forEachIndexed { i, n -> println("${i + 1}. ${describe(n.notification)}") }
                    "notification" -> openNotification(arg)
                    "quit" -> break
                    else -> println("? unknown command $cmd")
                }
                settle(0.6)
                println("ok $cmd")
            } catch (e: Throwable) {
                println("error $cmd: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
        if (restarting() || crashed) synchronized(input) { ending = true; input.filter { it !== END }.forEach(::leftOver) }
        System.out.flush()
        exitProcess(if (restarting()) Start.RESTART else if (crashed) Start.CRASHED else 0) // as the phone goes off
    }

    /** The back button: the window in front takes it (a dialog closes), else the activity in front. */
    private fun back() {
        val top = windows().last()
        if (top === front.window.decorView) return (front as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** The app ended its process to start anew (backup/RestartApp.kt): Start starts the phone again on its data. */
    private fun restarting(): Boolean = ShadowProcess.wasKilled(android.os.Process.myPid())

    private var clockAt = System.currentTimeMillis()

    /**
     * Lets the app's main thread, its coroutines and the network run for [seconds]. The screens' clock follows the
     * wall clock (a screen that never rests, as one polling or animating, doesn't hold the phone up).
     */
    private fun settle(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            windows().flatMap(::composeViews).forEach { it.setUncaughtExceptionHandler(crash) } // ours, not the test rule's
            shadowOf(Looper.getMainLooper()).idle()
            val now = System.currentTimeMillis()
            rule.mainClock.advanceTimeBy((now - clockAt).coerceIn(16, 250))
            clockAt = now
            answerRequests()
            showNewNotifications()
            if (restarting() || crashed) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < until)
    }

    // ---- what the device and its system apps answer ----

    /**
     * Brings the app's own activities to the front and drops them when they finish; answers permission requests as
     * a user who allows; answers a document/picture picker with the file given by `pick`, the QR scanner with the
     * text of `scan`, the "install unknown apps" setting with yes; shows what else the app opens.
     */
    private fun answerRequests() {
        started.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
        val forResult = generateSequence { shadowOf(front).nextStartedActivityForResult }.filter { it.requestCode >= 0 }.toList()
        pending += forResult.map { front to it.intent }
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { i -> forResult.none { it.intent === i } && i.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach(::open)
        pending.removeAll { (activity, intent) -> answer(activity, intent) }
    }

    private fun answer(activity: Activity, request: Intent): Boolean {
        val action = request.action.orEmpty()
        if (action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            println("allowed ${allowRequestedPermissions(activity, request).joinToString()}")
            return true
        }
        val isScan = request.component?.className?.contains("barcodescanner") == true || action.contains("SCAN")
        val isPicker = action in setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT,
            Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_PICK, "android.provider.action.PICK_IMAGES")
        if (!isScan && request.component?.packageName == app.packageName) { open(request); return true }
        val answer = when {
            isScan -> scannedText?.let { Intent().putExtra("SCAN_RESULT", it).putExtra("SCAN_RESULT_FORMAT", "QR_CODE") }
                .also { scannedText = null }
            isPicker -> pickedFile?.let { file -> Intent().setData(pickedUri(file, action)) }.also { pickedFile = null }
            action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> Intent().also {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                println("allowed installing apps from ${app.packageName}")
            }
            else -> { opened(request); null }
        }
        if (answer == null) return !isScan && !isPicker // the others stay unanswered, as a user who just goes back
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        return true
    }

    /** A picked file as the picker hands it; a folder (tree picker) as a documents folder over it. */
    private fun pickedUri(file: File, action: String): Uri {
        if (action != Intent.ACTION_OPEN_DOCUMENT_TREE) return Uri.fromFile(file)
        openDocumentsFolder(file.absoluteFile)
        documentsFolder.writeText(file.absolutePath)
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT)
    }

    /** The documents folder over [dir], there at every boot of this phone once picked (its record: [documentsFolder]). */
    private fun openDocumentsFolder(dir: File) {
        FolderDocumentsProvider.dir = dir.apply { mkdirs() }
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
    }

    /** An activity the app starts: its own come to the front (MainActivity takes the intent), others are shown. */
    private fun open(intent: Intent) {
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        if (component?.packageName != app.packageName) return opened(intent)
        if (component.className == MainActivity::class.java.name) {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val same = started.lastOrNull()?.takeIf { it.get().javaClass == type }
        if (same != null) InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(same.get(), intent)
        else started += Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * What another app would get: a share hands its text, or its file (copied to `shared/` of the data folder, as a
     * files app keeps it); anything else (browser, settings, installer) is shown as the intent.
     */
    private fun opened(intent: Intent) {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
        val stream = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        when {
            inner.action != Intent.ACTION_SEND -> println("opened ${intent.toUri(0)}")
            stream != null -> {
                val file = File(System.getProperty("java.io.tmpdir"), "shared/${stream.lastPathSegment}").apply { parentFile.mkdirs() }
                app.contentResolver.openInputStream(stream)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                println("shared ${file.absolutePath}")
            }
            else -> println("shared text: ${inner.getStringExtra(Intent.EXTRA_TEXT)}")
        }
    }

    private fun notifications() =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.sortedBy { it.postTime }

    private fun describe(n: android.app.Notification): String {
        val title = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
        val text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
        val actions = n.actions.orEmpty().joinToString { "[${it.title}]" }
        return listOfNotNull(title, text).joinToString(" — ") + if (actions.isEmpty()) "" else " $actions"
    }

    /** Shows each notification the app posts, as the phone's shade does. */
    private fun showNewNotifications() {
        val now = notifications().associate { it.key to describe(it.notification) }
        now.forEach { (key, text) -> if (shownNotifications[key] != text) println("notification: $text") }
        shownNotifications.clear(); shownNotifications.putAll(now)
    }

    /** `notification N` taps the Nth notification of `notifications`; `notification N ACTION` taps its action. */
    private fun openNotification(arg: String) {
        val (index, action) = arg.split(" ", limit = 2).let { it[0].toInt() to it.getOrNull(1) }
        val n = notifications().getOrNull(index - 1)?.notification ?: error("no notification $index")
        val intent: PendingIntent = if (action == null) n.contentIntent ?: error("the notification opens nothing")
        else n.actions.orEmpty().firstOrNull { it.title.toString() == action }?.actionIntent ?: error("no action $action")
        intent.send()
        if (n.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) {
            notifications().firstOrNull { it.notification === n }?.let {
                (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it.tag, it.id)
            }
        }
    }

    // ---- the screen: the windows of the front activity, the one in front last ----

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        val decor = front.window.decorView
        return views.drop(views.indexOf(decor).coerceAtLeast(0)).filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    /** The merged semantics roots of the windows, the one in front first. */
    private fun roots(): List<SemanticsNode> = windows().reversed().flatMap { composeViews(it) }.map { it.semanticsOwner.rootSemanticsNode }

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

    private fun SemanticsNode.texts(): List<String> = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ) + config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun matches(text: String): List<SemanticsNode> = roots().flatMap { r -> r.all().filter { text in it.texts() }.toList() }

    /** The first node that [test] takes, in the window in front first; lists that hold more are scrolled through. */
    private fun find(test: (SemanticsNode) -> Boolean): SemanticsNode? {
        roots().firstNotNullOfOrNull { r -> r.all().firstOrNull(test) }?.let { return it }
        for (list in roots().first().all().filter { it.config.contains(SemanticsActions.ScrollToIndex) }.toList()) {
            val size = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: continue
            for (i in 0 until size) {
                act(list, SemanticsActions.ScrollToIndex) { it(i) }
                settle(0.0)
                roots().firstNotNullOfOrNull { r -> r.all().firstOrNull(test) }?.let { return it }
            }
        }
        return null
    }

    /**
     * `tap TEXT` taps the first node showing TEXT (or so described) in the window in front; `tap TEXT #N` the Nth;
     * `tap TEXT @ ROW` the one in the row that shows ROW. A text that isn't itself a control taps the control of its row.
     */
    private fun tap(arg: String) {
        val nth = Regex("(.*) #(\\d+)$").matchEntire(arg)
        val inRow = arg.split(" @ ", limit = 2).takeIf { it.size == 2 }
        val node = when {
            nth != null -> { find { nth.groupValues[1] in it.texts() }; matches(nth.groupValues[1]).getOrNull(nth.groupValues[2].toInt() - 1) }
            inRow != null -> control(reveal(find { inRow[1] in it.texts() } ?: error("no ${inRow[1]}"))) { inRow[0] in it.texts() }
            else -> find { arg in it.texts() }
        } ?: error("no $arg")
        click(if (node.config.contains(SemanticsActions.OnClick)) node else control(reveal(node)) { it.config.contains(SemanticsActions.OnClick) })
    }

    /** `toggle ROW`: the checkbox or switch in the row that shows ROW. */
    private fun toggle(arg: String) {
        val row = find { arg in it.texts() } ?: error("no $arg")
        click(control(reveal(row)) { it.config.contains(SemanticsProperties.ToggleableState) })
    }

    /**
     * The node that [test] takes nearest to [node]: from [node] out through what holds it, the one on the same line
     * first (a row's checkbox, switch or button), then one beside the row or column that holds it (a checkbox beside a
     * title over its description), else the closest.
     */
    private fun control(node: SemanticsNode, test: (SemanticsNode) -> Boolean): SemanticsNode {
        val at = node.area.center
        val line = node.layoutInfo.parentInfo?.coordinates?.let { Rect(it.positionInRoot(), it.size.toSize()) } ?: node.area
        return generateSequence(node) { it.parent }.firstNotNullOfOrNull { a ->
            val found = a.all().filter(test).toList()
            found.filter { at.y in it.area.top..it.area.bottom }.minByOrNull { abs(it.area.center.x - at.x) }
                ?: found.filter { it.area.center.y in line.top..line.bottom }.minByOrNull { (it.area.center - at).getDistance() }
                ?: found.minByOrNull { (it.area.center - at).getDistance() }
        } ?: error("nothing to tap there")
    }

    /** Where a node lies on the screen, also out of view (its bounds in root are clipped to what shows). */
    private val SemanticsNode.area get() = Rect(positionInRoot, size.toSize())

    private fun click(node: SemanticsNode) {
        if (node.config.contains(SemanticsProperties.Disabled)) error("${node.texts().firstOrNull() ?: "it"} is turned off")
        reveal(node)
        act(node, SemanticsActions.OnClick) { it() }
    }

    private fun <T : Function<Boolean>> act(node: SemanticsNode, key: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<T>>, call: (T) -> Boolean) {
        val action = node.config.getOrNull(key)?.action ?: error("it can't be done there")
        call(action)
    }

    /**
     * Brings [node] into view as a user's swipe would: scrolls what holds it, expands the sheet it is on. Gives the
     * node as it is then (its bounds where it shows).
     */
    private fun reveal(node: SemanticsNode): SemanticsNode {
        fun scrolled(n: SemanticsNode) {
            val target = n.area
            generateSequence(n.parent) { it.parent }.filter { it.config.contains(SemanticsActions.ScrollBy) }.forEach { box ->
                val view = box.boundsInRoot
                val dy = when { target.top < view.top -> target.top - view.top; target.bottom > view.bottom -> target.bottom - view.bottom; else -> 0f }
                if (dy != 0f) { act(box, SemanticsActions.ScrollBy) { it(0f, dy) }; settle(0.5) } // the scroll is animated
            }
        }
        scrolled(node)
        settle(0.0)
        fun current() = roots().firstNotNullOfOrNull { r -> r.all().firstOrNull { it.id == node.id } }
        val fresh = current() ?: return node
        val screen = app.resources.displayMetrics.heightPixels
        if (fresh.boundsInWindow.bottom > screen) {
            roots().first().all().firstOrNull { it.config.contains(SemanticsActions.Expand) }?.let { sheet ->
                act(sheet, SemanticsActions.Expand) { it() }
                settle(0.5)
            }
        }
        return current() ?: fresh
    }

    private fun show() {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.Role)?.toString(),
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[on]" else "[off]" },
                c.getOrNull(SemanticsProperties.Selected)?.let { if (it) "[selected]" else "[ ]" },
                c.getOrNull(SemanticsProperties.Disabled)?.let { "[disabled]" },
                c.getOrNull(SemanticsProperties.EditableText)?.let { "field[${c.getOrNull(SemanticsProperties.Text)?.joinToString()}]=\"$it\"" },
                c.getOrNull(SemanticsProperties.Text)?.takeIf { c.getOrNull(SemanticsProperties.EditableText) == null }?.joinToString(" "),
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            )
            if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
            node.children.forEach { walk(it, depth + if (parts.isEmpty()) 0 else 1) }
        }
        val roots = roots().reversed()
        roots.forEachIndexed { i, root ->
            if (roots.size > 1) println(if (i == 0) "== ${front.javaClass.simpleName} ==" else "== window ${i + 1}${if (i == roots.lastIndex) " (front)" else ""} ==")
            walk(root, 0)
        }
    }

    /** Writes the screen in front, with its dialogs (dimmed behind, as the phone shows them), as a PNG. */
    private fun shot(file: File) {
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (view in windows()) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
