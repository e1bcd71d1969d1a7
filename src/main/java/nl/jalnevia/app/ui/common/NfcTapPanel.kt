/*
 * Shows a Compose panel that pairs two phones by swapping codes over NFC. While searching, it
 * loads this phone's code and hands it to NfcPairingSession. A loop then randomly switches reader
 * mode on and off, so one phone reads while the other answers as a card through NfcPairingService.
 * The panel reacts to each peer code from the session's peerCode flow by calling onPeerCode. A
 * returned message, or the 60-second timeout, sets stopped, and the retry button bumps attempt to
 * restart both search effects.
 */
package nl.jalnevia.app.ui.common

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.random.Random
import nl.jalnevia.app.nfc.NfcPairingProtocol
import nl.jalnevia.app.nfc.NfcPairingService
import nl.jalnevia.app.nfc.NfcPairingSession

/** Ticker-based tap panel: the phone alternates between emulating a tag and reading one. */
@Composable
fun NfcTapPanel(
    instruction: String,
    loadMyCode: suspend () -> ByteArray,
    onPeerCode: suspend (ByteArray) -> String?,  // null = no error, String = error message
) {
    val context = LocalContext.current
    // Reader mode and the preferred service both need an Activity, so the Activity is found once
    // for each context.
    val activity = remember(context) { findActivity(context) }
    // A null adapter means the device has no NFC, so every NFC call below is guarded against it.
    val adapter = remember { NfcAdapter.getDefaultAdapter(context) }
    // This is refreshed on each resume, so coming back from NFC settings updates the phase.
    var nfcOn by remember { mutableStateOf(adapter?.isEnabled == true) }

    var attempt by remember { mutableIntStateOf(0) }
    var secondsLeft by remember { mutableIntStateOf(TIMEOUT_SECONDS) }
    var stopped by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // NFC being off takes priority, so NFC_OFF shows even after an error has set stopped.
    val phase = when {
        !nfcOn -> NfcTapPhase.NFC_OFF
        stopped -> NfcTapPhase.STOPPED
        else -> NfcTapPhase.SEARCHING
    }

    // NFC emulation is prepared whenever this panel is resumed and stopped when
    // it leaves or pauses.
    LifecycleResumeEffect(Unit) {
        nfcOn = adapter?.isEnabled == true
        // If getInstance fails, cardEmulation stays null and the preferred-service calls are
        // skipped.
        val cardEmulation = adapter?.let { runCatching { CardEmulation.getInstance(it) }.getOrNull() }
        // While resumed, the card-emulation side is routed to NfcPairingService.
        cardEmulation?.setPreferredService(activity, ComponentName(activity, NfcPairingService::class.java))

        onPauseOrDispose {
            runCatching { cardEmulation?.unsetPreferredService(activity) }
        }
    }

    val peerCodeFlow by NfcPairingSession.peerCode.collectAsState()
    // Keyed on the code value, so this runs again for each new non-null code; a null result leaves
    // the search running.
    LaunchedEffect(peerCodeFlow) {
        val peerCode = peerCodeFlow ?: return@LaunchedEffect
        val errorMessage = onPeerCode(peerCode)
        if (errorMessage != null) {
            error = errorMessage
            stopped = true
        }
    }

    // Alternate between reader mode and card emulation until the session ends
    // or the timeout is reached.
    if (phase == NfcTapPhase.SEARCHING && adapter != null) {
        // A non-null local copy of the adapter for the onDispose lambda.
        val currentAdapter = adapter
        // When the phase leaves SEARCHING or attempt changes, this stops the session and turns
        // reader mode off.
        DisposableEffect(attempt) {
            onDispose {
                NfcPairingSession.stop()
                runCatching { currentAdapter.disableReaderMode(activity) }
            }
        }

        LaunchedEffect(attempt) {
            val myCode = loadMyCode()
            NfcPairingSession.start(myCode)

            // True while a tag exchange runs on the reader callback thread, so the loop does not
            // switch roles mid-exchange.
            val reading = AtomicBoolean(false)
            val readerCallback = NfcAdapter.ReaderCallback { tag ->
                reading.set(true)
                try {
                    val peer = NfcPairingProtocol.exchangeAsReader(tag, myCode)
                    // A null peer means the exchange gave no code; the loop simply keeps
                    // alternating.
                    if (peer != null) {
                        Log.d(TAG, "NFC exchange complete (reader side).")
                        NfcPairingSession.complete(peer)
                    }
                } finally {
                    reading.set(false)
                }
            }

            var basePhase = 0
            val startTime = System.currentTimeMillis()
            // The loop ends on cancellation or once the session's myCode becomes null.
            while (isActive && NfcPairingSession.myCode != null) {
                val elapsed = System.currentTimeMillis() - startTime
                // For example, at 12,400 ms elapsed this shows 60 − 12 = 48; the floor of 0 stops
                // negative values.
                secondsLeft = (TIMEOUT_SECONDS - (elapsed / 1000)).toInt().coerceAtLeast(0)
                if (elapsed >= TIMEOUT_SECONDS * 1000L) {
                    error = "No phone found."
                    stopped = true
                    break
                }

                // Card activity within the last 1,000 ms counts as busy, so the current role is
                // kept.
                val cardBusy = System.currentTimeMillis() - NfcPairingSession.lastCardActivityAt < CARD_BUSY_MS
                if (!reading.get() && !cardBusy) {
                    // basePhase flips between 0 and 1; at 1 this phone reads, and at 0 it answers
                    // as an emulated card.
                    basePhase = 1 - basePhase
                    if (basePhase == 1) {
                        adapter.enableReaderMode(activity, readerCallback, READER_FLAGS, null)
                    } else {
                        adapter.disableReaderMode(activity)
                    }
                }
                // A random wait of 250–749 ms stops two phones running this loop from staying in
                // the same role together.
                delay(Random.nextLong(MIN_ROLE_MS, MAX_ROLE_MS))
            }
            // Cleanup after a timeout or a normal loop exit.
            runCatching { adapter.disableReaderMode(activity) }
            NfcPairingSession.stop()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        when (phase) {
            NfcTapPhase.NFC_OFF -> {
                Text("NFC is switched off on this phone. Switch it on to connect by holding phones together.", textAlign = TextAlign.Center)
                Button(onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }) { Text("Open NFC settings") }
            }
            NfcTapPhase.SEARCHING -> {
                Text(instruction, textAlign = TextAlign.Center)
                Text("$secondsLeft s", style = MaterialTheme.typography.headlineMedium)
            }
            NfcTapPhase.STOPPED -> {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
                // Resetting the state and bumping attempt re-keys both effects, so a fresh session
                // starts.
                Button(onClick = {
                    error = null
                    stopped = false
                    secondsLeft = TIMEOUT_SECONDS
                    attempt += 1
                }) { Text("Try again") }
            }
        }
    }
}

/**
 * Walks the baseContext chain of ContextWrappers and throws IllegalStateException if no Activity
 * is found.
 */
private fun findActivity(context: Context): Activity {
    var current = context
    while (current !is Activity) {
        current = (current as? ContextWrapper)?.baseContext
            ?: error("NfcTapPanel needs to be shown inside an Activity")
    }
    return current
}

/**
 * Polls NFC-A and NFC-B tags and skips the NDEF probe, so the callback gets the tag straight away.
 */
private const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
    NfcAdapter.FLAG_READER_NFC_B or
    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

private const val TAG = "JalneViaNfc"

/**
 * The search gives up after this many seconds.
 */
private const val TIMEOUT_SECONDS = 60

/**
 * The lower bound of each role's wait; nextLong excludes MAX_ROLE_MS.
 */
private const val MIN_ROLE_MS = 250L

private const val MAX_ROLE_MS = 750L

/**
 * The window after card activity during which the role is not switched.
 */
private const val CARD_BUSY_MS = 1_000L
