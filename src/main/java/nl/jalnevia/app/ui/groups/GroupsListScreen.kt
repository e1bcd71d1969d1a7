/*
 * Renders the groups tab: a row of buttons that open the create, join and NFC dialogs, then a lazy
 * list of pending invites followed by groups ordered by latest activity. All data and every action
 * come in as parameters. The screen itself keeps only four remembered booleans that decide which
 * dialog shows, and the create, join-options and paste dialogs clear their own flag before calling
 * the matching callback. Each group row works out whether it is unread, pending or ended, and that
 * picks its trailing button and whether tapping opens it. CreateGroupDialog collects a name,
 * description and join mode, and the mode list is built by JoinModeChoice with the label and
 * explanation helpers.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import nl.jalnevia.app.R
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupLatestMessage
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupRequestKind
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.ui.common.NfcTapPanel

// ── The Groups tab ─────────────────────────────────────────────────────────────
//
// Create a group, join one (scan, picture or paste), or receive one phone-to-phone over NFC.

@Composable
fun GroupsListScreen(
    groups: List<GroupEntity>,
    latestMessages: List<GroupLatestMessage>,
    requests: List<GroupRequestEntity>,
    nameOf: (String) -> String,
    myAddress: String,
    nfcSupported: Boolean,
    loadMyNfcCode: suspend () -> ByteArray,
    onOpenGroup: (String) -> Unit,
    onShareGroup: (String) -> Unit,
    onCreateGroup: (String, String, GroupJoinMode) -> Unit,
    onScanToJoin: () -> Unit,
    onPictureToJoin: () -> Unit,
    onPasteToJoin: (String) -> Unit,
    onNfcGroupCode: suspend (ByteArray) -> String?,
    onAnswerInvite: (groupId: String, addressName: String, accept: Boolean) -> Unit,
    onCancelJoin: (String) -> Unit,               // drop a pending join
    onRemoveEnded: (String) -> Unit,              // remove a group that has ended
) {
    // One flag per dialog. The dialogs are drawn after the Column, so they overlay the list, and
    // more than one flag could be true at once because nothing ties them together.
    val showCreate = remember { mutableStateOf(false) }
    val showNfc = remember { mutableStateOf(false) }
    // Choosing paste here clears this flag and sets showPaste in the same click, so the paste
    // dialog replaces this one.
    val showJoinOptions = remember { mutableStateOf(false) }   // "how do you want to join?" → QR/picture or paste
    val showPaste = remember { mutableStateOf(false) }

    // If two entries share a groupId, associateBy keeps the last one in the list.
    val latestByGroup = remember(latestMessages) { latestMessages.associateBy { it.groupId } }
    // Only INVITE requests are shown here; requests of any other kind passed in are ignored by
    // this screen.
    val invites = requests.filter { it.kind == GroupRequestKind.INVITE }
    // Newest activity first.
    val sortedGroups = remember(groups, latestByGroup) {
        // Sorts on whichever is later, the group's own update or its newest message. For example,
        // updatedAt 500 with a message at 900 sorts as 900, above a group updated at 800 with no
        // message, which counts as 0 and so sorts as 800.
        groups.sortedByDescending { maxOf(it.updatedAt, latestByGroup[it.groupId]?.timestamp ?: 0L) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Groups", style = MaterialTheme.typography.titleMedium)
        // Tighter than the default button padding so that two or three buttons fit in one row,
        // with labels wrapping to at most two lines.
        val half = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        // Create, join and (with NFC) tap-to-join in one row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { showCreate.value = true },
                contentPadding = half,
            ) { Text(stringResource(R.string.groups_create), maxLines = 2, softWrap = true) }
            OutlinedButton(
                onClick = { showJoinOptions.value = true },
                contentPadding = half,
            ) { Text(stringResource(R.string.groups_join_button), maxLines = 2, softWrap = true) }
            // Phone-to-phone — only where this device has NFC at all.
            if (nfcSupported) OutlinedButton(
                onClick = { showNfc.value = true },
                contentPadding = half,
            ) { Text(stringResource(R.string.groups_tap_to_join), maxLines = 2, softWrap = true) }
        }

        // weight(1f) lets the list take the height left under the title and button row and scroll
        // within it.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (invites.isNotEmpty()) {
                item { Text(stringResource(R.string.groups_invites), style = MaterialTheme.typography.labelLarge) }
                // The key pairs groupId with addressName, so invites to the same group from
                // different addresses get distinct keys.
                items(
                    invites.size,
                    key = { "invite/${invites[it].groupId}/${invites[it].addressName}" },
                ) { InviteItemContent(invites, onAnswerInvite)(this, it) }
                item { Spacer(Modifier.height(8.dp)) }
            }

            // The empty-state text shows only when there are neither groups nor invites, so an
            // invite alone suppresses it.
            if (sortedGroups.isEmpty() && invites.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.groups_empty_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }

            items(sortedGroups, key = { it.groupId }) { group ->
                val latest = latestByGroup[group.groupId]
                // Unread while the newest message is later than the last time the group was read.
                val unread = (latest?.timestamp ?: 0L) > group.lastReadAt
                // JOINING and AWAITING_APPROVAL both count as a join still in progress.
                val pending = group.status == GroupStatus.JOINING || group.status == GroupStatus.AWAITING_APPROVAL
                ListItem(
                    headlineContent = { GroupNameText(group, unread)() },
                    supportingContent = { GroupPreviewText(group, latest, unread, myAddress, nameOf)() },
                    leadingContent = { GroupAvatar(group)() },
                    trailingContent = when {
                        // A pending join: cancel it. An ended group: remove it from the list.
                        pending -> {{ TextButton(onClick = { onCancelJoin(group.groupId) }) { Text("Cancel") } }}
                        // Branches are tried in order, so a pending group always gets Cancel even
                        // if its status were also ended. A PRIVATE group that is neither pending
                        // nor ended falls through to null and shows no trailing button.
                        group.status.isEnded() -> {{ TextButton(onClick = { onRemoveEnded(group.groupId) }) { Text("Remove") } }}
                        // Share only active groups that aren't private.
                        group.joinMode != GroupJoinMode.PRIVATE -> {{ ShareGroupButton(onShareGroup, group)() }}
                        else -> null
                    },
                    // Ended groups and pending joins have no room to open.
                    modifier = Modifier.clickable(enabled = !pending && !group.status.isEnded()) { onOpenGroup(group.groupId) },
                )
            }
        }
    }

    // The dialog leaves composition when the flag turns false, which discards its remembered
    // fields, so each open starts empty.
    if (showCreate.value) {
        CreateGroupDialog(
            onDismiss = { showCreate.value = false },
            onCreate = { name, description, joinMode ->
                showCreate.value = false
                onCreateGroup(name, description, joinMode)
            },
        )
    }

    // "How do you want to join?" — scan a QR, pick a picture of one, or paste the link.
    if (showJoinOptions.value) {
        // The only button is Cancel. Each choice in the body closes the dialog before starting its
        // own flow.
        AlertDialog(
            onDismissRequest = { showJoinOptions.value = false },
            confirmButton = { TextButton(onClick = { showJoinOptions.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.groups_join_title)) },
            text = {
                Column {
                    TextButton(onClick = { showJoinOptions.value = false; onScanToJoin() }) {
                        Text(stringResource(R.string.group_join_scan))
                    }
                    TextButton(onClick = { showJoinOptions.value = false; onPictureToJoin() }) {
                        Text(stringResource(R.string.group_join_picture))
                    }
                    TextButton(onClick = { showJoinOptions.value = false; showPaste.value = true }) {
                        Text(stringResource(R.string.group_join_paste))
                    }
                }
            },
        )
    }

    // Paste the group link instead of scanning it.
    if (showPaste.value) {
        // Remembered inside the if, so the text is dropped whenever the paste dialog closes and a
        // reopened dialog starts blank.
        val pasteText = remember { mutableStateOf("") }
        // Use stays disabled while the text is blank. The text is passed on untrimmed and
        // unchecked, so onPasteToJoin must handle anything that is not a group link.
        AlertDialog(
            onDismissRequest = { showPaste.value = false },
            confirmButton = {
                TextButton(
                    enabled = pasteText.value.isNotBlank(),
                    onClick = {
                        showPaste.value = false
                        onPasteToJoin(pasteText.value)
                    },
                ) { Text(stringResource(R.string.group_join_paste_use)) }
            },
            dismissButton = { TextButton(onClick = { showPaste.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.group_join_paste)) },
            text = {
                OutlinedTextField(
                    value = pasteText.value,
                    onValueChange = { pasteText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("jalnevia://group") },
                )
            },
        )
    }

    // showNfc itself goes to JoinByNfcHandler, so the NFC result path can close this dialog.
    if (showNfc.value) {
        // The dialog closes when onNfcGroupCode returns null (joined). A non-null result is the
        // error, handed back to NfcTapPanel, and the dialog stays open for another tap.
        AlertDialog(
            onDismissRequest = { showNfc.value = false },
            confirmButton = { TextButton(onClick = { showNfc.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.groups_tap_to_join)) },
            text = {
                NfcTapPanel(
                    instruction = "On the other phone: tap the share icon next to the group (in the Groups list or at the top of the group). Then hold your phones back to back.",
                    loadMyCode = loadMyNfcCode,
                    onPeerCode = JoinByNfcHandler(onNfcGroupCode, showNfc)::invoke,
                )
            },
        )
    }
}

/**
 * Creates nothing itself. It only returns the trimmed values through onCreate, and the caller
 * closes it.
 */
@Composable
private fun CreateGroupDialog(
    onDismiss: () -> Unit,
    onCreate: (name: String, description: String, joinMode: GroupJoinMode) -> Unit,
) {
    // The three fields live only as long as the dialog and reset when it is reopened.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // New groups default to OPEN until another mode is picked.
    val joinMode = remember { mutableStateOf(GroupJoinMode.OPEN) }
    // Create is enabled only for a non-blank name. The values are trimmed on submit, so a name
    // typed as "  Team " arrives as "Team", and a description of only spaces arrives as an empty
    // string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank(),
                onClick = { onCreate(name.value.trim(), description.value.trim(), joinMode.value) },
            ) { Text(stringResource(R.string.groups_create_button)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.groups_create_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // take() caps every edit, including a paste, at GroupManager.MAX_NAME characters
                // by dropping the excess from the end.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(GroupManager.MAX_NAME) },
                    label = { Text(stringResource(R.string.groups_name_label)) },
                    singleLine = true,
                )
                // Capped the same way at MAX_DESCRIPTION. It is not single-line, so it shows up to
                // three lines.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it.take(GroupManager.MAX_DESCRIPTION) },
                    label = { Text(stringResource(R.string.group_description_label)) },
                    maxLines = 3,
                )
                Text("Who can join", style = MaterialTheme.typography.titleSmall)
                JoinModeChoice(joinMode.value) { joinMode.value = it }
                Text(
                    "You can change this, the picture and everything else later in the group's info.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/** Radio choice between the three join modes with a one-line explanation each. */
@Composable
fun JoinModeChoice(selected: GroupJoinMode, onSelect: (GroupJoinMode) -> Unit) {
    // One row per enum entry in declaration order, so adding a GroupJoinMode adds a row here
    // automatically.
    Column {
        for (mode in GroupJoinMode.entries) {
            // The whole row is selectable, so tapping the text selects the mode as well as tapping
            // the radio button. Both paths call onSelect with the same mode.
            Row(
                modifier = Modifier.fillMaxWidth().selectable(selected = mode == selected, onClick = { onSelect(mode) })
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This button only shows the choice that comes in as selected. It is checked after
                // the caller updates that value in its onSelect callback.
                RadioButton(selected = mode == selected, onClick = { onSelect(mode) })
                Column {
                    Text(joinModeLabel(mode))
                    Text(
                        joinModeExplanation(mode),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * An exhaustive when over the enum with no else, so a new GroupJoinMode fails to compile until it
 * gets a label here.
 */
fun joinModeLabel(mode: GroupJoinMode): String = when (mode) {
    GroupJoinMode.OPEN -> "Open"
    GroupJoinMode.APPROVAL -> "With approval"
    GroupJoinMode.PRIVATE -> "Invitation only"
}

/**
 * The same exhaustive match as joinModeLabel. Each text describes how the mode is meant to behave,
 * but the rules themselves are not applied here.
 */
fun joinModeExplanation(mode: GroupJoinMode): String = when (mode) {
    GroupJoinMode.OPEN -> "Anyone with the group's QR code joins straight away. Members can share the code."
    GroupJoinMode.APPROVAL -> "Anyone with the QR code can ask to join; the admin lets them in."
    GroupJoinMode.PRIVATE -> "Only people the admin invites from their contacts."
}
