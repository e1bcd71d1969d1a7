/*
 * Renders a static, top-aligned notice for a blocked ntfy push channel: a title and summary line,
 * then a nested column holding three headed sections, with no buttons or other interactive
 * elements. The single parameter only affects the reset section, which shows either a time
 * formatted by the shared helper or a fallback prompt to retry.
 */
package nl.jalnevia.app.ui.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.ui.common.formatNtfyResetTime

/**
 * Shown when the public ntfy server's daily message limit has been reached. Explains
 * what happened and when it resets, and suggests Sunup as an alternative without
 * this limit.
 */
@Composable
fun NtfyBlockedScreen(
    /** Unix epoch milliseconds when the block expires, or null. */
    blockedUntilEpochMillis: Long?,
) {
    // The outer column fills the screen with 16dp padding on every side, and all content stacks
    // from the top-left corner.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ntfy: blocked", style = MaterialTheme.typography.titleMedium)

        Text(
            text = "JalneVia can't send or receive messages through ntfy right now.",
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )

        // Each body text in this inner column carries 16dp bottom padding, which spaces it from
        // the next section heading.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the heading beside the icon already
                // carries the meaning, so screen readers skip the icon.
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
                // The leading spaces in this string are the only gap between the icon and the
                // heading, because the Row sets no spacing.
                Text(text = "  What happened", style = MaterialTheme.typography.titleSmall)
            }
            Text(
                text = "ntfy's free public server allows only 250 messages per day, shared " +
                    "across everyone behind the same internet connection — not just " +
                    "JalneVia, any app using ntfy. That daily limit has been reached, so " +
                    "ntfy is rejecting every message until it resets.",
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )

            Text("When it resets", style = MaterialTheme.typography.titleSmall)
            // A non-null timestamp goes through formatNtfyResetTime; a null one falls through the
            // elvis operator to the fixed "Should already be resolved" text.
            Text(
                text = blockedUntilEpochMillis?.let { formatNtfyResetTime(it) }
                    ?: "Should already be resolved — try sending a message again.",
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )

            Text("A better option: Sunup", style = MaterialTheme.typography.titleSmall)
            // This last body text has only top padding because nothing follows it.
            Text(
                text = "Sunup is a fully open-source alternative to ntfy with no daily " +
                    "limit at all. Installing it instead (and removing ntfy — having " +
                    "both installed at once causes a separate battery/performance " +
                    "problem) avoids this entirely. Available via F-Droid, not the Play " +
                    "Store.",
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
