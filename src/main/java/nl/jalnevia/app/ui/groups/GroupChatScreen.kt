/*
 * Renders a group chat: a header with the group picture, name and status line, a reversed message
 * list, and a composer shown only while the group is active. memberLabels is meant to be computed
 * by the caller and passed in as labels, and the screen looks up each message's author in that
 * map. Messages from members the user has hidden are filtered out before display, and the list
 * jumps to the newest message whenever the visible count changes. One viewingPicture state opens a
 * full-screen viewer from either the header avatar or a sender avatar in a bubble. Outgoing
 * bubbles show a delivery status from receipt counts against the number of other members.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupMessageEntity
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.ProfileAvatar

/**
 * Builds display labels for group members, keyed by address name. The
 * contact name is used first, then the member's own display name, and
 * "Member" if neither is available.
 */
fun memberLabels(
    members: List<GroupMemberEntity>,
    contactName: (String) -> String?,
    contactPicture: (String) -> String?,
): Map<String, MemberLabel> = members.associate { m ->
    val name = contactName(m.addressName)?.takeIf { it.isNotBlank() }
        ?: m.displayName?.takeIf { it.isNotBlank() }
        ?: "Member"
    val picture = contactPicture(m.addressName)
    // With associate, a later member with the same address name replaces an earlier one. For
    // example, name "Ann" with address "ab-cd-ef" and no picture gives "Ann · ABCD"; with a
    // picture it stays "Ann".
    m.addressName to MemberLabel(
        // Members without a contact picture get the short code appended.
        name = if (picture != null) name else "$name · ${shortCode(m.addressName)}",
        picturePath = picture,
    )
}

/** First four characters of the address name without dashes, upper-cased. */
fun shortCode(addressName: String): String =
    addressName.replace("-", "").take(4).uppercase()

/**
 * Holds only UI state (draft, viewer, scroll position); messages, members, labels and receipt
 * counts all come from the caller, and sending goes out through onSend.
 */
@Composable
@Suppress("LongParameterList", "LongMethod", "MagicNumber")
fun GroupChatScreen(
    group: GroupEntity,
    messages: List<GroupMessageEntity>,
    members: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    receiptCounts: Map<String, Int>,
    onSend: (String) -> Unit,
    onOpenInfo: () -> Unit,
    onShare: (() -> Unit)?,
) {
    // rememberSaveable keeps the unsent draft across configuration changes, whereas the open
    // picture viewer below uses plain remember and is not restored.
    var draft by rememberSaveable { mutableStateOf("") }

    // Null means no viewer is open; both the header avatar and bubble avatars set it to a picture
    // path.
    var viewingPicture by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Messages from members I have hidden (admins excepted) are left out.
    val hiddenAuthors = remember(members) {
        // Admins are never hidden, even when hiddenByMe is set; the result is a set of address
        // names matched against message authors.
        members.filter { it.hiddenByMe && !it.isAdmin }.map { it.addressName }.toSet()
    }
    val visibleMessages = remember(messages, hiddenAuthors) {
        // Outgoing messages are always kept, whatever their author field holds.
        messages.filter { it.outgoing || it.author !in hiddenAuthors }
    }
    // Others = members other than me.
    val othersCount = (members.size - 1).coerceAtLeast(0)

    // Keyed on the count, so it reruns when a message arrives or hiding changes the filtered size,
    // not when a message's content changes; index 0 is the newest item because the list is
    // reversed.
    LaunchedEffect(visibleMessages.size) {
        if (visibleMessages.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // Zero content insets mean the Scaffold adds no system-bar padding of its own.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is tappable only when the group has a picture path; with null it gets
                // no click handler.
                ProfileAvatar(
                    path = group.picturePath,
                    size = 40.dp,
                    onClick = if (group.picturePath != null) {
                        { viewingPicture = group.picturePath }
                    } else null,
                )
                // Takes the width left over by the buttons, and tapping the name opens group info
                // just like the info button.
                Column(Modifier.weight(1f).clickable { onOpenInfo() }.padding(start = 8.dp)) {
                    Text(group.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        when (group.status) {
                            // A member count of 1 is read as the user alone, since the members
                            // list includes the user.
                            GroupStatus.ACTIVE ->
                                if (members.size == 1) "Only you so far"
                                else "${members.size} members"
                            GroupStatus.KICKED ->
                                "You were removed by the admin"
                            GroupStatus.REMOVED_INACTIVE ->
                                "You were removed after 30 days without contact"
                            else -> "This group has ended"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The share button appears only when the caller supplies a share callback.
                if (onShare != null) {
                    IconButton(
                        onClick = onShare,
                    ) { Icon(Icons.Outlined.Share, contentDescription = "Show invite QR") }
                }
                IconButton(
                    onClick = onOpenInfo,
                ) { Icon(Icons.Outlined.Info, contentDescription = "Group info") }
            }

            // Dismissing the viewer clears the state, which removes it from composition.
            viewingPicture?.let { uri ->
                FullScreenImageViewer(
                    path = uri,
                    onDismiss = { viewingPicture = null },
                )
            }

            // weight(1f) gives the list all the height between the header and the composer.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState,
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Newest first with a reversed layout, so the latest message sits at the
                // bottom; the sender is shown when the next older message is from
                // someone else.
                val items = visibleMessages.asReversed()
                // eventId is the item key, so each message needs a distinct eventId, as the lazy
                // list requires unique keys.
                itemsIndexed(items, key = { _, it -> it.eventId }) { index, m ->
                    val inner = items.getOrNull(index + 1)
                    // Outgoing messages never show a sender. With three incoming messages from A,
                    // A, B (oldest first), the second A hides the sender and B shows it.
                    val showSender = !m.outgoing && inner?.author != m.author
                    // Authors not in labels, such as members who have left, get a generic label
                    // with their short code and no picture.
                    val label = labels[m.author] ?: MemberLabel("Former member · ${shortCode(m.author)}", null)
                    GroupBubble(
                        m = m,
                        label = label,
                        showSender = showSender,
                        receivedBy = if (m.outgoing) receiptCounts[m.eventId] ?: 0 else null,
                        others = othersCount,
                        onViewPicture = { viewingPicture = it },
                    )
                }
            }

            // The composer exists only for ACTIVE groups; kicked, removed or ended groups show the
            // history read-only.
            if (group.status == GroupStatus.ACTIVE) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it.take(GroupManager.MAX_MESSAGE) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Message group") },
                        minLines = 1,
                        maxLines = 5,
                    )
                    // Blank drafts are ignored, and the button is disabled while nobody else is in
                    // the group; the draft is cleared only after onSend returns.
                    Button(
                        onClick = {
                            if (draft.isNotBlank()) {
                                onSend(draft)
                                draft = ""
                            }
                        },
                        enabled = othersCount > 0,
                    ) { Text("Send") }
                }
                // othersCount is 0 when members has one entry or none, so this hint matches the
                // disabled Send button.
                if (othersCount == 0) {
                    Text(
                        "Nobody else is in this group yet — share it from the group info.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws one message row: incoming rows get an avatar column and an optional sender name, outgoing
 * rows are right-aligned and carry a delivery status under the bubble.
 */
@Suppress("LongParameterList")
@Composable
private fun GroupBubble(
    m: GroupMessageEntity,
    label: MemberLabel,
    showSender: Boolean,
    /** null = incoming. Sent: number of members reached (0 = sending). */
    receivedBy: Int?,
    others: Int,
    onViewPicture: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.outgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only incoming messages get the avatar column; outgoing rows have nothing before the
        // bubble.
        if (!m.outgoing) {
            // Reserve the avatar's width when the sender is not shown, so
            // consecutive bubbles line up.
            if (showSender) {
                // A sender avatar opens the shared full-screen viewer only when the label has a
                // picture path.
                ProfileAvatar(
                    path = label.picturePath,
                    size = 28.dp,
                    onClick = if (label.picturePath != null) {
                        { onViewPicture(label.picturePath) }
                    } else null,
                )
            } else {
                Spacer(Modifier.size(28.dp))
            }
            // A fixed gap between the avatar column and the bubble.
            Spacer(Modifier.size(6.dp))
        }
        Column(
            horizontalAlignment = if (m.outgoing) Alignment.End else Alignment.Start,
        ) {
            if (showSender) {
                Text(
                    label.name,
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Bubbles are capped at 280 dp wide, so long text wraps inside them.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (m.outgoing) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (m.outgoing) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.widthIn(max = 280.dp),
            ) {
                Text(m.text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            }
            if (receivedBy != null) {
                // Cases are checked in order: with no others the status is always "Sent"; with 2
                // others, 2 or more receipts give "Received by everyone", 0 gives "Sending…", and
                // 1 gives "Received by 1 of 2".
                val status = when {
                    others == 0 -> "Sent"
                    receivedBy >= others -> "Received by everyone"
                    receivedBy == 0 -> "Sending…"
                    else -> "Received by $receivedBy of $others"
                }
                Text(
                    status,
                    modifier = Modifier.padding(top = 2.dp, end = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
