/*
 * Answers an incoming call by accepting it with Telecom, preparing media and audio, then sending
 * an answer built from the stored remote offer through signaling.
 */
package nl.jalnevia.app.call

import android.util.Log

import androidx.core.telecom.CallAttributesCompat

import nl.jalnevia.app.crypto.CallEndReason
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.db.CallOutcome

internal suspend fun CallManager.answerCall(call: CallManager.Call, video: Boolean) {
    // Runs only when a Telecom scope exists, and any exception here is swallowed, so answering
    // goes on.
    runCatching { call.telecomScope?.answer(if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }
    val media = newMedia(call)
    if (video) media.setCameraOn(true)
    startCallAudio(call)
    // A missing remote offer also throws here, so both cases end the call as FAILED.
    val answer = try { media.createAnswer(call.remoteOffer ?: error("no offer")) }
    catch (e: Exception) {
        Log.e("JalneViaCall", "Couldn't answer the call", e)
        finish(call, CallOutcome.FAILED, "Couldn't connect", CallEndReason.FAILED); return
    }
    if (!signaling.send(call.addressName, MessageEnvelope.CallAnswer(call.callId, video, answer))) {
        finish(call, CallOutcome.FAILED, "Couldn't connect", null); return
    }
    watchConnectTimeout(call)
}
