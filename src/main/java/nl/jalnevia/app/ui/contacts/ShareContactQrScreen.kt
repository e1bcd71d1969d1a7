/*
 * Picks one of three centered views from the ReshareState the caller passes in: a spinner while
 * Idle or Loading, the failure message with a retry button, or a QR code with a share button once
 * Ready. The screen keeps no state of its own apart from a cached QR bitmap. Retrying only calls
 * onRetry, so the caller must supply the next state.
 */
package nl.jalnevia.app.ui.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.ReshareState
import nl.jalnevia.app.pairing.generateQrBitmap
import nl.jalnevia.app.ui.common.ShareCodeButton

/**
 * Re-share a contact by letting them scan a QR directly. Shows a spinner
 * while loading, the error with a retry button on failure, and the QR with
 * a share button once ready.
 */
@Composable
fun ShareContactQrScreen(
    reshareState: ReshareState,
    onRetry: () -> Unit,
) {
    // The Scaffold's inner padding is applied first and the fixed 24dp margin after it, so the
    // content stays inside the scaffold's insets.
    Scaffold { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Idle and Loading share one branch, so nothing different is shown before the request
            // starts.
            when (reshareState) {
                is ReshareState.Idle, is ReshareState.Loading -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Text(
                            "Contacting them to get their current info…",
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                is ReshareState.Failed -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            reshareState.message,
                            textAlign = TextAlign.Center,
                        )
                        // Clicking only invokes the callback; the error stays on screen until the
                        // caller passes a new state.
                        Button(onClick = onRetry) { Text("Try again") }
                    }
                }
                is ReshareState.Ready -> {
                    // Keyed on qrContent, the bitmap is rebuilt only when the content string
                    // changes, not on every recomposition. Because remember is called only in this
                    // branch, leaving Ready drops the cache and a later Ready builds the bitmap
                    // again.
                    val bitmap = remember(reshareState.qrContent) { generateQrBitmap(reshareState.qrContent) }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Share ${reshareState.displayName}'s profile", style = MaterialTheme.typography.titleMedium)
                        // generateQrBitmap can return null; the image is then skipped, but the
                        // title, hint and share button still render, so the code can still be
                        // shared as text.
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "${reshareState.displayName}'s identity QR",
                                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                            )
                        }
                        Text(
                            "Have them scan this to pair with ${reshareState.displayName} directly.",
                            textAlign = TextAlign.Center,
                        )
                        // The button gets the same qrContent string as the QR image, so scanning
                        // and sharing hand over the same value.
                        ShareCodeButton(
                            qrContent = reshareState.qrContent,
                            intro = "Connect with ${reshareState.displayName} on JalneVia",
                        )
                    }
                }
            }
        }
    }
}
