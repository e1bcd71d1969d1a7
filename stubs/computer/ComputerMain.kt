// Stand-in for the linked computer, as a program: boots the app's classes under Robolectric in a process of its own
// (its data folder: java.io.tmpdir), plays Computer on the push server of this machine (port jalnevia.pushPort) and
// reads commands from standard input, one a line (README, "Computer stand-in"); what the phone sends is printed.
package stubs.computer

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.pairing.ShareCode
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.push.PushServer

/**
 * The entry point runs ComputerSession through JUnitCore so that Robolectric supplies an Android
 * environment, prints each failure's trace and exits with 0 only if the run succeeded. The session
 * tries to start a PushServer on the port; if that throws, it uses that port's URL as it stands.
 * It then loads the profile, names it, starts Computer and writes a link code. A daemon thread
 * queues standard input lines and queues "quit" at end of input. The loop idles the main looper
 * whenever no line arrives within 20 ms, and prints a command's failure without ending the loop.
 */
object ComputerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        File(System.getProperty("java.io.tmpdir")).mkdirs()
        val result = JUnitCore.runClasses(ComputerSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class ComputerSession {
    private val dataDir = File(System.getProperty("java.io.tmpdir"))

    @Test fun session() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val port = System.getProperty("jalnevia.pushPort", "8090").toInt()
        val pushUrl = runCatching { PushServer(port).start().url }.getOrDefault("http://127.0.0.1:$port")
        // The computer's own profile (identity and settings) in its data folder, as the app keeps one.
        val container = runBlocking { AppContainer.load(app) }
        val name = System.getProperty("computer.name", "Computer")
        runBlocking { container.identityRepository.setDisplayName(name) }
        val computer = Computer(app, container.identityManager, pushUrl, name,
            profile = { ProfileSnapshot.create(app, container.identityRepository) }).start()
        println("Computer ${container.identityManager.addressName} on the push server $pushUrl")
        writeCode("code", computer.linkCode(), "LinkCode")
        println("ready")
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(input::put); input.put("quit") }
        while (true) {
            val line = input.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { shadowOf(Looper.getMainLooper()).idle(); continue }
            if (line.isEmpty()) continue
            val words = line.split(" ", limit = 3)
            val (cmd, a, b) = Triple(words[0], words.getOrElse(1) { "" }, words.getOrElse(2) { "" })
            try {
                when (cmd) {
                    "code" -> writeCode(a.ifEmpty { "code" }, computer.linkCode(), "LinkCode")
                    "badcode" -> writeCode(a.ifEmpty { "badcode" }, computer.wrongLinkCode(), "LinkCode with another secret")
                    "catchup" -> computer.catchUp()
                    "text" -> computer.sendText(a, b)
                    "file" -> b.split(" ", limit = 2).let { computer.sendFile(a, File(it[0]), it.getOrElse(1) { "application/octet-stream" }) }
                    "read" -> computer.action(3, contact(computer, a))
                    "deletechat" -> computer.action(4, contact(computer, a).put("forEveryone", b != "me"))
                    "rename" -> computer.action(7, contact(computer, a).put("displayName", b))
                    "block" -> computer.action(7, contact(computer, a).put("blocked", b != "off"))
                    "favourite" -> computer.action(7, contact(computer, a).put("favorite", b != "off"))
                    "confirm" -> computer.action(7, contact(computer, a).put("confirm", true))
                    "deletecontact" -> computer.action(8, contact(computer, a))
                    "add" -> computer.action(6, JSONObject().put("code", java.util.Base64.getUrlEncoder().withoutPadding()
                        .encodeToString((if (a.startsWith("@")) File(a.drop(1)).readText(Charsets.ISO_8859_1)
                            else ShareCode.fromText(a) ?: error("no code in $a")).toByteArray(Charsets.ISO_8859_1))))
                    "group" -> computer.action(9, JSONObject(b.ifEmpty { "{}" }).put("op", a))
                    "setting" -> b.split(" ", limit = 2).let { computer.changeSetting(a, it[0], it.getOrElse(1) { "" }) }
                    "profile" -> computer.action(11, JSONObject().put("displayName", "$a $b".trim()))
                    "action" -> computer.action(a.toInt(), JSONObject(b))
                    "getfile" -> computer.requestFile(a)
                    "unlink" -> computer.unlink()
                    "transfer" -> {
                        val role = if (a == "send") TransferCode.Role.SEND else TransferCode.Role.RECEIVE
                        val code = computer.transferCode(role)
                        writeCode(b.ifEmpty { "transfer" }, code, "Transfer code (version 2, ${role.name.lowercase()})")
                        println("  or paste: ${ShareCode.toText(code)}")
                    }
                    "wait" -> Thread.sleep((a.toDouble() * 1000).toLong())
                    "quit" -> break
                    else -> println("? unknown command $cmd")
                }
            } catch (e: Exception) {
                println("error $cmd: ${e.message}")
            }
        }
        computer.stop()
    }

    private fun contact(computer: Computer, name: String) = JSONObject().put("contactAddressName", computer.contact(name))

    /** Writes a code's bytes (one char a byte) to FILE (a name alone: in the data folder) for the phone's `scan @FILE`. */
    private fun writeCode(path: String, code: String, what: String) {
        val file = (if (path.contains('/')) File(path) else File(dataDir, "$path.bin")).absoluteFile
        file.writeText(code, Charsets.ISO_8859_1)
        println("$what written to $file (on the phone: scan @$file)")
    }
}
