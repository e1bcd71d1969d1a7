// Stand-in for a Web Push / UnifiedPush server (ntfy, Mozilla autopush), which can't be had here: a small HTTP server
// on 127.0.0.1. `POST /up/<topic>` takes a Web Push message (aes128gcm body, TTL, optional VAPID header, none of
// them checked) and keeps the body, unchanged, for the distributor stand-in that owns the topic: 201, or 404 for a
// topic never registered, 410 for an unregistered one, 429 "daily message quota reached" past the daily quota (as
// ntfy answers). The distributor side: `PUT /topic/<topic>` registers, `DELETE /topic/<topic>` unregisters,
// `GET /poll/<topic>` waits up to 25 s for the next body (200) or answers 204.
package stubs.push

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PushServer(port: Int = 0, private val dailyQuota: Int = Int.MAX_VALUE) {
    private class Topic {
        /** Bodies with the time they expire (0: kept until fetched). */
        val bodies = LinkedBlockingQueue<Pair<Long, ByteArray>>()
        var day = 0L
        var count = 0
    }

    private val topics = ConcurrentHashMap<String, Topic>()
    private val gone = ConcurrentHashMap.newKeySet<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "push-server").apply { isDaemon = true } }
        createContext("/") { ex -> ex.use { handle(it) } }
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): PushServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val topic = parts.getOrNull(1).orEmpty()
        when ("${ex.requestMethod} ${parts[0]}") {
            "POST up" -> push(ex, topic)
            "PUT topic" -> { topics.putIfAbsent(topic, Topic()); gone.remove(topic); reply(ex, 200) }
            "DELETE topic" -> { topics.remove(topic); gone.add(topic); reply(ex, 200) }
            "GET poll" -> poll(ex, topic)
            else -> reply(ex, 404)
        }
    }

    private fun push(ex: HttpExchange, name: String) {
        val body = ex.requestBody.readBytes()
        val topic = topics[name] ?: return reply(ex, if (name in gone) 410 else 404)
        val ttl = ex.requestHeaders.getFirst("TTL")?.toLongOrNull() ?: 0
        val today = System.currentTimeMillis() / 86_400_000
        synchronized(topic) {
            if (topic.day != today) { topic.day = today; topic.count = 0 }
            if (topic.count >= dailyQuota) {
                return reply(ex, 429, """{"http":429,"error":"limit reached: daily message quota reached"}""".toByteArray())
            }
            topic.count++
        }
        topic.bodies.add((if (ttl > 0) System.currentTimeMillis() + ttl * 1000 else 0L) to body)
        ex.responseHeaders.add("Location", "$url/m/${UUID.randomUUID()}")
        reply(ex, 201)
    }

    private fun poll(ex: HttpExchange, name: String) {
        val topic = topics[name] ?: return reply(ex, 404)
        while (true) {
            val (expires, body) = topic.bodies.poll(25, TimeUnit.SECONDS) ?: return reply(ex, 204)
            if (expires == 0L || System.currentTimeMillis() <= expires) return reply(ex, 200, body)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray = ByteArray(0)) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}

/** Runs the server on its own: `PushServerKt [port] [daily quota]`. */
fun main(args: Array<String>) {
    val server = PushServer(args.getOrNull(0)?.toInt() ?: 8090, args.getOrNull(1)?.toInt() ?: Int.MAX_VALUE).start()
    println("Push server stand-in on ${server.url}")
    Thread.currentThread().join()
}
