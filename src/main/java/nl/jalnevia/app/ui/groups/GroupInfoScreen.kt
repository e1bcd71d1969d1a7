package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupJoinMode
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupRequestEntity
import nl.jalnevia.app.data.db.GroupStatus
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.group.GroupManager
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.ImageCropDialog
import nl.jalnevia.app.ui.common.ProfileAvatar

/**
 * Group info: members, sharing, mute and leave, and for the admin also the
 * picture, join requests, invites, member removal, handing over and settings.
 */
@Composable
fun GroupInfoScreen(
    group: GroupEntity,
    members: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    myAddress: String,
    /** Pending join requests, shown to the admin. */
    joinRequests: List<GroupRequestEntity>,
    /** Contacts the admin can invite. */
    inviteCandidates: List<ContactEntity>,
    onShare: () -> Unit,
    onSetMuted: (Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onSetMemberHidden: (String, Boolean) -> Unit,
    onSaveSettings: (GroupSettingsEdit) -> Unit,
    onResetCode: () -> Unit,
    onSetPicture: (ByteArray?) -> Unit,
    /** New members, picked from your contacts. */
    onInvite: (List<String>) -> Unit,
    onAnswerJoinRequest: (String, Boolean) -> Unit,
    onKick: (String) -> Unit,
    onHandOver: (String) -> Unit,
    onLeave: () -> Unit,
    onHandOverAndLeave: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Admin controls need both the admin address and an ACTIVE group, so the admin of a group that
    // has ended sees only the member view.
    val isAdmin = group.adminAddressName == myAddress && group.status == GroupStatus.ACTIVE
    val context = androidx.compose.ui.platform.LocalContext.current
    val cropScope = androidx.compose.runtime.rememberCoroutineScope()
    // Image bytes waiting to be cropped. Null means no crop dialog is shown.
    var cropPortrait by remember { mutableStateOf<ByteArray?>(null) }
    var showPicturePreview by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // The member being removed ("kick"), or the one being made admin ("admin").
    var memberAction by remember { mutableStateOf<Pair<String, String>?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Pick a photo, then crop it.
    val picturePicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) cropScope.launch {
            // A failed or unreadable read gives null, and a cancelled pick (null uri) never starts
            // the coroutine. In both cases no crop dialog opens. The read runs on IO to keep file
            // access off the main thread.
            cropPortrait = withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    .getOrNull()
            }
        }
    }
    // Date only, in the device's default style. It is remembered so the formatter is not rebuilt
    // on each recomposition.
    val dateTimeFormat = remember {
        java.text.DateFormat.getDateInstance(java.text.DateFormat.DEFAULT)
    }
    // false sorts before true, so the admin comes first, then you, then the rest by lowercased
    // label. Members without a label sort as "" and come before the named ones. The list is
    // re-sorted whenever members, myAddress or labels change.
    val sortedMembers = remember(members, myAddress, labels) {
        members.sortedWith(compareBy(
            { !it.isAdmin },
            { !(it.addressName == myAddress) },
            { labels[it.addressName]?.name?.lowercase() ?: "" },
        ))
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The group's name, description and join mode sit next to its picture.
        // Both buttons below are admin-only.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar opens the full-screen preview only when a picture exists.
            ProfileAvatar(
                path = group.picturePath,
                size = 64.dp,
                onClick = if (group.picturePath != null) {
                    { showPicturePreview = true }
                } else {
                    null
                },
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(group.name, style = MaterialTheme.typography.titleLarge)
                if (group.description.isNotBlank()) {
                    Text(group.description, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    text = joinModeLabel(group.joinMode),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (isAdmin) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = { picturePicker.launch("image/*") }) {
                    Text(if (group.picturePath == null) "Add picture" else "Change picture")
                }
                if (group.picturePath != null) {
                    // Passing null removes the group picture.
                    TextButton(onClick = { onSetPicture(null) }) { Text("Remove picture") }
                }
            }
        }
        // Deadlines everyone sees.
        if (group.status == GroupStatus.ACTIVE) {
            // An end date is shown only for a switched-on lifetime of at least one day.
            if (group.lifetimeEnabled && group.lifetimeDays > 0) {
                Text(
                    "This group ends on " +
                        dateTimeFormat.format(java.util.Date(GroupManager.lifetimeEnd(group))) + ".",
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (group.absenceEnabled) {
                Text(
                    "Deleted for everyone if the admin doesn't open JalneVia " +
                        "for ${group.absenceDays} days.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Private groups and groups that are no longer ACTIVE get no Share button.
        if (group.status == GroupStatus.ACTIVE && group.joinMode != GroupJoinMode.PRIVATE) {
            // Private groups aren't shared.
            Button(onClick = onShare) { Text("Share") }
        }
        if (group.status == GroupStatus.ACTIVE) {
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Mute this group")
                    Text(
                        "No notifications for its messages.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = group.muted, onCheckedChange = onSetMuted)
            }
            TextButton(onClick = onOpenNotificationSettings) { Text("Notification settings") }
        }

        if (isAdmin && joinRequests.isNotEmpty()) {
            HorizontalDivider()
            Text("Asking to join", style = MaterialTheme.typography.titleSmall)
            // Each answer is keyed by the requester's address: true accepts, false declines.
            for (request in joinRequests) {
                ListItem(
                    headlineContent = {
                        Text(
                            "${contactLabel(request.displayName)} · ${shortCode(request.addressName)}",
                        )
                    },
                    trailingContent = {
                        Row {
                            TextButton(onClick = { onAnswerJoinRequest(request.addressName, true) }) {
                                Text("Accept")
                            }
                            TextButton(onClick = { onAnswerJoinRequest(request.addressName, false) }) {
                                Text("Decline")
                            }
                        }
                    },
                )
            }
        }

        if (group.status == GroupStatus.ACTIVE) {
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Members (${members.size})",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // "Add member" is hidden once the group has 100 members or more.
                if (isAdmin && members.size < 100) {
                    TextButton(onClick = { inviting = true }) { Text("Add member") }
                }
            }
            for (member in sortedMembers) {
                // You are always labelled "You", whatever labels holds. Other members without a
                // label show as "Member".
                val label = if (member.addressName == myAddress) {
                    MemberLabel("You", null)
                } else {
                    labels[member.addressName] ?: MemberLabel("Member", null)
                }
                val isMe = member.addressName == myAddress
                // Removing or promoting a member opens a confirmation first.
                MemberRow(
                    member = member,
                    label = label,
                    isMe = isMe,
                    isAdmin = isAdmin,
                    onHiddenChange = { hidden -> onSetMemberHidden(member.addressName, hidden) },
                    onRemove = { memberAction = member.addressName to "kick" },
                    onMakeAdmin = { memberAction = member.addressName to "admin" },
                )
            }
        }

        if (isAdmin) {
            HorizontalDivider()
            AdminSettings(group, dateTimeFormat, onSaveSettings)
            OutlinedButton(onClick = { confirmReset = true }) { Text("Reset code") }
            Text(
                "Old QR codes stop working for new joins. Everyone already in stays in.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider()
        if (group.status == GroupStatus.ACTIVE) {
            TextButton(onClick = { confirmLeave = true }) { Text("Leave group") }
            // Only the admin can delete the group.
            if (isAdmin) {
                TextButton(onClick = { confirmDelete = true }) { Text("Delete group") }
            }
        } else {
            // A group that is no longer ACTIVE is left right away, with no confirmation dialog.
            TextButton(onClick = onLeave) { Text("Leave") }
        }
    }

    if (showPicturePreview) {
        // picturePath is checked again here, so a picture removed while the preview is open simply
        // closes the viewer.
        group.picturePath?.let {
            FullScreenImageViewer(
                filePath = it,
                onDismiss = { showPicturePreview = false },
            )
        }
    }
    // A non-null cropPortrait opens the crop dialog. Clearing it before onSetPicture closes the
    // dialog even if saving takes a while. Dismissing drops the bytes.
    cropPortrait?.let { bytes ->
        ImageCropDialog(
            imageBytes = bytes,
            onDismiss = { cropPortrait = null },
            onCrop = { cropped ->
                cropPortrait = null
                onSetPicture(cropped)
            },
        )
    }

    // The dialog closes before onInvite runs, so the invite is only sent once per confirm.
    if (inviting) {
        InviteDialog(
            candidates = inviteCandidates,
            onDismiss = { inviting = false },
            onInvite = { addresses ->
                inviting = false
                onInvite(addresses)
            },
        )
    }

    // Each confirm button clears its flag before the callback, so the dialog cannot fire twice.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset the group code?") },
            text = {
                Text(
                    "Nobody you should have left out keeps joining through the old code."
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmReset = false; onResetCode() }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${group.name}?") },
            text = {
                Text(
                    "Deleted on every phone at once, messages and all. That " +
                        "takes the group's key down, so it can't be opened again " +
                        "on any device.",
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }

    if (confirmLeave) {
        // An admin hands the group over before leaving, or deletes it instead.
        if (isAdmin) {
            // Other members only, because you cannot hand the admin role to yourself. "Delete
            // instead" closes this dialog and opens the delete confirmation, so deleting still
            // needs its own confirm.
            AdminLeaveDialog(
                others = members.filter { it.addressName != myAddress },
                labels = labels,
                onDismiss = { confirmLeave = false },
                onHandOver = { address ->
                    confirmLeave = false
                    onHandOverAndLeave(address)
                },
                onDeleteInstead = {
                    confirmLeave = false
                    confirmDelete = true
                },
            )
        } else {
            AlertDialog(
                onDismissRequest = { confirmLeave = false },
                title = { Text("Leave ${group.name}?") },
                text = {
                    Text("The group and its messages are removed from this phone.")
                },
                confirmButton = {
                    TextButton(onClick = { confirmLeave = false; onLeave() }) { Text("Leave") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmLeave = false }) { Text("Cancel") }
                },
            )
        }
    }

    // One confirmation for both member actions.
    memberAction?.let { (address, action) ->
        val name = labels[address]?.name ?: "this member"
        AlertDialog(
            onDismissRequest = { memberAction = null },
            title = {
                Text(
                    if (action == "kick") "Remove $name?"
                    else "Make $name the admin?",
                )
            },
            text = {
                Text(
                    if (action == "kick") {
                        "They're removed from the group on every phone, theirs included."
                    } else {
                        "There's one admin: you'll be a normal member from then on."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    memberAction = null
                    if (action == "kick") onKick(address) else onHandOver(address)
                }) { Text(if (action == "kick") "Remove" else "Make admin") }
            },
            dismissButton = { TextButton(onClick = { memberAction = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AdminSettings(
    group: GroupEntity,
    dateTimeFormat: java.text.DateFormat,
    onSave: (GroupSettingsEdit) -> Unit,
) {
    // rememberSaveable takes these starting values from the group once and keeps them across
    // rotation. A later change to the group does not reset fields already shown here.
    var name by rememberSaveable { mutableStateOf(group.name) }
    var description by rememberSaveable { mutableStateOf(group.description) }
    var joinMode by rememberSaveable { mutableStateOf(group.joinMode) }
    // Numbers are edited as text and parsed into GroupSettingsEdit below.
    var maxUses by rememberSaveable { mutableStateOf(group.maxUses.toString()) }
    var selfDestruct by rememberSaveable { mutableStateOf(group.selfDestructAfterUse) }
    // A lifetime limit ends the group. "Keep the history" decides what survives it.
    var lifetimeEnabled by rememberSaveable { mutableStateOf(group.lifetimeEnabled) }
    var lifetimeDays by rememberSaveable { mutableStateOf(group.lifetimeDays.toString()) }
    var keepHistory by rememberSaveable {
        // keepsHistory maps the stored end mode to the on/off state of "Save contents".
        mutableStateOf(GroupLifetimePolicy.keepsHistory(group.endMode))
    }
    var absenceEnabled by rememberSaveable { mutableStateOf(group.absenceEnabled) }
    var absenceDays by rememberSaveable { mutableStateOf(group.absenceDays.toString()) }

    // This is rebuilt on every recomposition from the raw field text. Empty or non-numeric text
    // counts as 0, so a blank "Number of days" gives lifetimeDays = 0. Switched-off limits always
    // send 0 days, and keepHistory is only true while a lifetime is set.
    val edit = GroupSettingsEdit(
        name = name,
        description = description,
        joinMode = joinMode,
        maxUses = maxUses.toIntOrNull() ?: 0,
        selfDestruct = selfDestruct,
        lifetimeEnabled = lifetimeEnabled,
        lifetimeDays = if (lifetimeEnabled) lifetimeDays.toIntOrNull() ?: 0 else 0,
        keepHistory = lifetimeEnabled && keepHistory,
        absenceEnabled = absenceEnabled,
        absenceDays = if (absenceEnabled) absenceDays.toIntOrNull() ?: 0 else 0,
    )
    // A non-null error disables Save and hides the end-date preview below, so an invalid edit is
    // never sent.
    val error = edit.validate()

    Text("Settings", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text("Group name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = description,
        onValueChange = { description = it },
        label = { Text("Description (optional)") },
        maxLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )

    Text("Joining the group", style = MaterialTheme.typography.bodyMedium)
    GroupJoinMode.entries.forEach { mode ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Disabled radios cannot be picked, so joinMode only changes between modes that are
            // not one-shot. A group that already has a one-shot mode still shows it selected.
            RadioButton(
                selected = joinMode == mode,
                onClick = { joinMode = mode },
                // One-shot modes can't be picked from here.
                enabled = !mode.isOneShot,
            )
            // One-shot modes keep their label but are greyed out and marked as needing a new
            // group.
            val label = joinModeLabel(mode)
            Text(
                if (mode.isOneShot) "$label (a new group)" else label,
                modifier = Modifier.padding(start = 8.dp),
                color = if (mode.isOneShot) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }
    Text(
        "The cover posts show everyone the group is there. The real one only " +
            "opens to those with the code: through the app first, then on a " +
            "regular QR as a fallback.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The uses and self-destruct fields appear only while ONE_SHOT is the selected mode.
    if (joinMode == GroupJoinMode.ONE_SHOT) {
        OutlinedTextField(
            value = maxUses,
            onValueChange = { maxUses = it.filter(Char::isDigit).take(4) },
            label = { Text("Valid uses") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Self-destruct")
                Text(
                    "After all uses are gone, the messages wipe themselves.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(checked = selfDestruct, onCheckedChange = { selfDestruct = it })
        }
    }

    Text("Limits", style = MaterialTheme.typography.bodyMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Group lifetime")
            Text(
                "The day that begins it is day 1, and the group ends at 23:59 that day. " +
                    "So a day-one joiner is here until the day ends.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = lifetimeEnabled, onCheckedChange = { lifetimeEnabled = it })
    }
    if (lifetimeEnabled) {
        OutlinedTextField(
            value = lifetimeDays,
            onValueChange = { lifetimeDays = it.filter(Char::isDigit).take(4) },
            label = { Text("Number of days") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Save contents")
                Text(
                    if (keepHistory) {
                        "The history becomes read-only. The key is retained."
                    } else {
                        "The group and its key are deleted. All messages are lost."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = keepHistory, onCheckedChange = { keepHistory = it })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Admin absence")
            Text(
                "Delete automatically if you don't send an encrypted ping for this long. " +
                    "A ping leaks nothing about who viewed or decrypted a group.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = absenceEnabled, onCheckedChange = { absenceEnabled = it })
    }
    if (absenceEnabled) {
        OutlinedTextField(
            value = absenceDays,
            onValueChange = { absenceDays = it.filter(Char::isDigit).take(4) },
            label = { Text("Days without a ping") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // The end date the edited lifetime would give.
    if (lifetimeEnabled && error == null) {
        // The preview applies the edited lifetime to a copy of the group, so the date matches what
        // saving would produce. It runs only when validation passes. The day text is already
        // digits-only, and a blank field counts as 0.
        val end = dateTimeFormat.format(
            java.util.Date(GroupManager.lifetimeEnd(group.replacingLifetime(
                lifetimeEnabled = true,
                lifetimeDays = lifetimeDays.toIntOrNull() ?: 0,
                keepHistory = keepHistory,
            ))),
        )
        Text(
            "Also hand the new codes to your allies, otherwise the group ends " +
                "for them earlier. Ends on $end, the end of the day.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Saves the current edit as a whole. Fields for switched-off limits are sent as 0.
    Button(onClick = { onSave(edit) }, enabled = error == null) { Text("Save settings") }
}
