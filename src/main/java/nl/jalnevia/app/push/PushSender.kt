package nl.jalnevia.app.push

import android.util.Log
import com.google.crypto.tink.apps.fixed_webpush.WebPushHybridEncrypt
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.Base64Url
import nl.jalnevia.app.crypto.PushRegistration

/**
 * Sends a signaling Web Push to an account's registered UnifiedPush endpoint: RFC 8291
 * (`aes128gcm`), implemented with Tink's `fixed_webpush` [WebPushHybridEncrypt], optionally
 * authenticated with a VAPID header.
 */
object PushSender {

    /** Marker in ntfy's HTTP 429 response body when its daily message quota is reached. */
    private const val NTFY_DAILY_QUOTA_MARKER = "daily message quota"

    /** How many seconds the push service may hold an undelivered push. */
    private const val TTL_SECONDS = "300"

    /** Outcome of a [send]. */
    sealed class SendResult {
        data object Sent : SendResult()

        /** A non-2xx response from the endpoint. */
        data class Rejected(
            val httpCode: Int,
        ) : SendResult()

        /** A connection/encryption/I/O exception reaching or using the endpoint. */
        data class Failed(
            val error: String,
        ) : SendResult()

        /** HTTP 429 from ntfy with its "daily message quota" message. */
        data object NtfyQuotaExceeded : SendResult()
    }

    /**
     * Encrypts [payload] for [registration] and POSTs it to its endpoint (one attempt), adding a
     * VAPID Authorization header when [recipientIdentityKey] is given. Runs on [Dispatchers.IO].
     */
    suspend fun send(
        registration: PushRegistration,
        payload: ByteArray,
        recipientIdentityKey: ByteArray?,
    ): SendResult =
        withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                // A malformed pubKey or auth string throws here and is reported as Failed, like
                // any other exception in this block.
                val recipientPubKey = Base64Url.decode(registration.pubKey)
                val authSecret = Base64Url.decode(registration.auth)

                val hybridEncrypt =
                    WebPushHybridEncrypt
                        .Builder()
                        .withRecipientPublicKey(recipientPubKey)
                        .withAuthSecret(authSecret)
                        .build()
                // Tink's contextInfo is passed as null because the RFC 8291 body carries no extra
                // context.
                val body = hybridEncrypt.encrypt(payload, null)

                conn =
                    (URL(registration.endpoint).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        doOutput = true
                        // Connecting and each read are bounded at 10 s, so a silent endpoint ends
                        // in Failed rather than hanging the coroutine.
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        setRequestProperty("Content-Encoding", "aes128gcm")
                        setRequestProperty("TTL", TTL_SECONDS)
                        if (recipientIdentityKey != null) {
                            setRequestProperty(
                                "Authorization",
                                Vapid.authorization(registration.endpoint, recipientIdentityKey),
                            )
                        }
                    }
                conn.outputStream.use { it.write(body) }
                // Writing the body sends the request; responseCode blocks until the endpoint
                // answers or the read timeout ends.
                val code = conn.responseCode
                val result =
                    if (code in 200..299) {
                        Log.d(TAG, "Signaling push sent to ${registration.endpoint} (HTTP $code)")
                        SendResult.Sent
                    } else {
                        val responseBody =
                            try {
                                // errorStream can be null. A missing or unreadable body becomes
                                // null, so such a 429 maps to Rejected(429).
                                conn.errorStream?.bufferedReader()?.use { it.readText() }
                            } catch (e: Exception) {
                                null
                            }
                        // Quota is reported only for an HTTP 429 whose body contains the marker,
                        // ignoring case; any other 429 is Rejected.
                        if (code == 429 && responseBody.orEmpty().contains(NTFY_DAILY_QUOTA_MARKER, ignoreCase = true)) {
                            Log.w(TAG, "Signaling push rejected — ntfy's daily message quota reached.")
                            SendResult.NtfyQuotaExceeded
                        } else {
                            Log.w(TAG, "Signaling push POST rejected: HTTP $code")
                            SendResult.Rejected(code)
                        }
                    }
                conn.disconnect()
                result
            } catch (e: Exception) {
                // The class name and message are joined, so Failed.error ends in "null" when the
                // exception carries no message.
                conn?.disconnect()
                Log.w(TAG, "Signaling push send failed: ${e.javaClass.simpleName}: ${e.message}")
                SendResult.Failed("${e.javaClass.simpleName}: ${e.message}")
            }
        }
}

private const val TAG: String = "JalneViaPush"
