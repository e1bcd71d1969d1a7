/*
 * Turns contacts, each contact's latest stored message and its pending outgoing sends into
 * conversation rows, then draws them as a selectable list. buildThreads does the merging and sorts
 * rows newest first; MessagesListScreen shows a loading view, an empty view or the rows. The
 * screen keeps the chosen rows in local state keyed by contact addressName and asks for
 * confirmation before handing those names to onDeleteThreads. ThreadRow draws one row using the
 * preview, timestamp and picture toggles, and formatThreadTimestamp picks a relative or absolute
 * time label.
 */
package nl.jalnevia.app.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.MessageKind
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.data.db.label
import nl.jalnevia.app.ui.common.ProfileAvatar
import nl.jalnevia.app.ui.common.callSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Gives the one-line preview for a stored message; a FILE message with a null fileName shows the
 * word "file" after the paperclip.
 */
private fun MessageEntity.previewText(): String = when (kind) {
    MessageKind.FILE -> "📎 ${fileName ?: "file"}"
    MessageKind.CALL -> "📞 ${callSummary(this)}"
    MessageKind.TEXT -> text
}

/** One row of the conversation list: the contact and its newest message or pending send. */
data class ThreadSummary(
    val contact: ContactEntity,
    val previewText: String,
    val previewTimestamp: Long,
    val previewIsOutgoing: Boolean,
    val isPending: Boolean,
)

/** Keeps whichever of latest message / pending message is newer. */
fun buildThreads(
    contacts: List<ContactEntity>,
    latestMessages: List<MessageEntity>,
    pending: List<PendingOutgoingEntity>,
): List<ThreadSummary> {
    /**
     * associateBy keeps the last element for a repeated key, so if latestMessages holds several
     * entries for one contact, the one later in the list wins rather than the newest.
     */
    val messageByName = latestMessages.associateBy { it.contactAddressName }
    /**
     * A contact can have several queued sends, so each group is reduced to its newest by
     * timestamp; groups are never empty, so the max is not null in practice.
     */
    val pendingByName = pending
        .groupBy { it.contactAddressName }
        .mapValues { (_, list) -> list.maxByOrNull { it.timestamp } }

    /**
     * Only contacts with isPerson set become rows, and mapNotNull drops any contact that has
     * neither a stored message nor a pending send.
     */
    return contacts.filter { it.isPerson }.mapNotNull { contact ->
        val latestMessage = messageByName[contact.addressName]
        val latestPending = pendingByName[contact.addressName]
        when {
            latestMessage == null && latestPending == null -> null
            // The !! holds because the branch above already returned null when both were missing,
            // so here latestMessage must be set.
            latestPending == null -> ThreadSummary(
                contact, latestMessage!!.previewText(), latestMessage.timestamp, latestMessage.outgoing, isPending = false,
            )
            // A pending send is always shown as outgoing and flagged pending, since only unsent
            // local messages live in that list.
            latestMessage == null -> ThreadSummary(
                contact, latestPending.text, latestPending.timestamp, previewIsOutgoing = true, isPending = true,
            )
            // On equal timestamps the stored message wins; for example a message at 1000 and a
            // pending send at 1000 give a row with isPending false.
            latestMessage.timestamp >= latestPending.timestamp -> ThreadSummary(
                contact, latestMessage.previewText(), latestMessage.timestamp, latestMessage.outgoing, isPending = false,
            )
            else -> ThreadSummary(
                contact, latestPending.text, latestPending.timestamp, previewIsOutgoing = true, isPending = true,
            )
        }
    }.sortedByDescending { it.previewTimestamp }
}

@Composable
fun MessagesListScreen(
    threads: List<ThreadSummary>,
    isLoading: Boolean,
    showPreviewText: Boolean,
    showTimestamp: Boolean,
    showPictures: Boolean,
    onOpenThread: (ContactEntity) -> Unit,
    onOpenContacts: () -> Unit,
    onDeleteThreads: (List<String>) -> Unit,
) {
    // The selection is a set of addressName strings held with remember, so it lasts across
    // recompositions but is not saved across activity recreation.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var confirmDelete by remember { mutableStateOf(false) }

    // While anything is selected the floating button switches from opening contacts to opening the
    // delete confirmation.
    Scaffold(
        floatingActionButton = {
            if (selected.isEmpty()) {
                FloatingActionButton(onClick = onOpenContacts) { Icon(Icons.Default.Add, contentDescription = "New message") }
            } else {
                FloatingActionButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, contentDescription = "Delete selected") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Loading is checked before emptiness, so an empty list during loading shows the
            // spinner and not the "No conversations yet" hint.
            if (isLoading) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("Loading messages…", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            } else if (threads.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("No conversations yet", style = MaterialTheme.typography.titleMedium)
                        Text("Tap + to find a contact to message", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            } else {
                LazyColumn {
                    // Rows are keyed by addressName so selection and scroll position follow a
                    // contact when the list reorders; LazyColumn requires these keys to be unique.
                    items(threads, key = { it.contact.addressName }) { thread ->
                        ThreadRow(
                            thread = thread,
                            showPreviewText = showPreviewText,
                            showTimestamp = showTimestamp,
                            showPictures = showPictures,
                            selected = selected.contains(thread.contact.addressName),
                            onClick = { onOpenThread(thread.contact) },
                            onCheckedChange = { checked ->
                                selected = if (checked) selected + thread.contact.addressName
                                else selected - thread.contact.addressName
                            },
                        )
                        // Every row, the last included, is followed by a divider.
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold so it overlays the whole screen.
    if (confirmDelete) {
        // chosen keeps only selected names that still have a row and is used only for the dialog
        // wording, while the Delete button passes the full selected set.
        val chosen = threads.filter { selected.contains(it.contact.addressName) }.map { it.contact }
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteThreads(selected.toList())
                    selected = emptySet()
                    confirmDelete = false
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text(if (chosen.size == 1) "Delete conversation?" else "Delete ${chosen.size} conversations?") },
            text = {
                val who = chosen.singleOrNull()?.let { "your conversation with ${it.label()}" } ?: "the selected conversations"
                Text("This deletes $who for both you and the other person. This cannot be undone.")
            },
        )
    }
}

@Composable
private fun ThreadRow(
    thread: ThreadSummary,
    showPreviewText: Boolean,
    showTimestamp: Boolean,
    showPictures: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The contact's displayName goes through contactLabel before it is shown.
    val displayName = contactLabel(thread.contact.displayName)
    // With previews hidden, the line reads "New message" only for an incoming preview newer than
    // the contact's lastReadTimestamp; for example incoming at 5000 with lastRead 4000 shows it,
    // and an outgoing or older preview leaves the line blank.
    val previewLine = if (showPreviewText) {
        buildString {
            if (thread.previewIsOutgoing) append("You: ")
            append(thread.previewText)
            if (thread.isPending) append(" (sending…)")
        }
    } else if (!thread.previewIsOutgoing && thread.previewTimestamp > thread.contact.lastReadTimestamp) "New message" else ""

    // Tapping the row opens the thread, while the checkbox in trailingContent toggles selection on
    // its own.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = if (showPictures) ({ ProfileAvatar(thread.contact.profilePicturePath, 40.dp) }) else null,
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(displayName, fontWeight = FontWeight.SemiBold)
                // Contacts without isVerified get an error-coloured "Unverified" tag after their
                // name.
                if (!thread.contact.isVerified) {
                    Spacer(Modifier.width(6.dp))
                    Text("Unverified", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        supportingContent = { Text(previewLine, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showTimestamp) {
                    Text(formatThreadTimestamp(thread.previewTimestamp), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                }
                // The checkbox state comes from the screen's selected set, and changes are
                // reported back through onCheckedChange and never stored here.
                Checkbox(checked = selected, onCheckedChange = onCheckedChange)
            }
        },
    )
}

/**
 * Counts whole calendar days in the system time zone between the message date and today, not
 * 24-hour periods.
 */
private fun formatThreadTimestamp(timestamp: Long): String {
    val zone = ZoneId.systemDefault()
    val instant = Instant.ofEpochMilli(timestamp)
    val messageDate = instant.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // For example, a message at 23:50 yesterday is one day ago even if it is only minutes old, so
    // it shows "Yesterday".
    return when (val daysAgo = ChronoUnit.DAYS.between(messageDate, today)) {
        // A message from today shows its local time on a 24-hour clock.
        0L -> DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(instant)
        // Counts from 2 to 6 show the short weekday name in the default locale; anything else,
        // including a timestamp later than today, which gives a negative count, falls to the
        // day-month-year date.
        1L -> "Yesterday"
        in 2L..6L -> messageDate.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        else -> DateTimeFormatter.ofPattern("dd-MM-yy").withZone(zone).format(instant)
    }
}
