/*
 * Renders the group information page in Jetpack Compose and sends every change out through
 * callbacks; the screen itself never writes group data. GroupInfoScreen reads the group, its
 * members and their labels, and keeps only UI state in remembered variables: picked picture bytes,
 * open dialogs and the pending member action. A confirmation dialog runs before a kick, a
 * hand-over, a code reset, leaving an active group or deleting it. Admin rights are worked out
 * once per composition and gate the picture buttons, join requests, invites, member actions and
 * AdminSettings. AdminSettings keeps editable copies of the group fields and validates them before
 * building a GroupSettingsEdit.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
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
    // Admin powers need both the matching address and an ACTIVE group, so the admin of a group in
    // any other status sees the plain member view; every admin-only block below depends on this
    // one value.
    val isAdmin = group.adminAddressName == myAddress && group.status == GroupStatus.ACTIVE
    val context = androidx.compose.ui.platform.LocalContext.current
    // Scope tied to this composable's time in composition; the file read launched from the picker
    // runs in it.
    val cropScope = androidx.compose.runtime.rememberCoroutineScope()
    // Raw bytes of the picked image; a non-null value opens the crop dialog further down, and
    // setting it back to null closes it.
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
            // The file is read on the IO dispatcher and the result is assigned back in cropScope.
            // Any exception, or a resolver that returns no stream, leaves cropPortrait null, so no
            // crop dialog appears. A cancelled pick gives a null uri and launches nothing.
            cropPortrait = withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    .getOrNull()
            }
        }
    }
    // Date-only formatter for the default locale, remembered so it is built once per screen
    // instance; it is also passed to AdminSettings for the end-date preview.
    val dateTimeFormat = remember {
        java.text.DateFormat.getDateInstance(java.text.DateFormat.DEFAULT)
    }
    // Sort keys compare false before true: admins come first, then the viewer, then the rest by
    // lowercased label name, with unlabelled members keyed as the empty string. Example: admin
    // Bea, viewer, Carl, ann and unlabelled X sort as Bea, viewer, X, ann, Carl. The list is
    // recomputed only when members, myAddress or labels change.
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
            // onClick is null when there is no picture path, so the avatar only offers the
            // full-screen preview when there is a picture to show.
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
                // Opens the system content picker filtered to image MIME types; the result comes
                // back through picturePicker above and then goes through the crop dialog.
                OutlinedButton(onClick = { picturePicker.launch("image/*") }) {
                    Text(if (group.picturePath == null) "Add picture" else "Change picture")
                }
                if (group.picturePath != null) {
                    // Removal passes null straight to onSetPicture, with no confirmation dialog.
                    TextButton(onClick = { onSetPicture(null) }) { Text("Remove picture") }
                }
            }
        }
        // Deadlines everyone sees.
        if (group.status == GroupStatus.ACTIVE) {
            // The end date shows only when the lifetime option is on and its day count is
            // positive; the timestamp itself comes from GroupManager.lifetimeEnd.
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
        if (group.status == GroupStatus.ACTIVE && group.joinMode != GroupJoinMode.PRIVATE) {
            // Private groups aren't shared.
            Button(onClick = onShare) { Text("Share") }
        }
        // The switch displays group.muted as passed in and only calls onSetMuted, so it moves once
        // the caller supplies a group with the new value.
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

        // Join requests show only to an active admin and only when there are any; Accept or
        // Decline passes the requester's address with true or false at once, without a
        // confirmation step.
        if (isAdmin && joinRequests.isNotEmpty()) {
            HorizontalDivider()
            Text("Asking to join", style = MaterialTheme.typography.titleSmall)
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
                // Add member is hidden once the member count reaches GroupManager.MAX_MEMBERS, so
                // a full group offers no way into the invite dialog from here.
                if (isAdmin && members.size < GroupManager.MAX_MEMBERS) {
                    TextButton(onClick = { inviting = true }) { Text("Add member") }
                }
            }
            for (member in sortedMembers) {
                // The viewer is always labelled "You" and unlabelled members show "Member",
                // although the sort above ordered them by their label names, or by the empty
                // string when they have none.
                val label = if (member.addressName == myAddress) {
                    MemberLabel("You", null)
                } else {
                    labels[member.addressName] ?: MemberLabel("Member", null)
                }
                // canAct excludes the viewer's own row, so an admin is never offered removing or
                // promoting themself.
                val isMe = member.addressName == myAddress
                // Removing or promoting a member opens a confirmation first.
                MemberRow(
                    label = label,
                    member = member,
                    canAct = isAdmin && !isMe,
                    working = false,
                    onSetHidden = { hidden -> onSetMemberHidden(member.addressName, hidden) },
                    onRemove = { memberAction = member.addressName to "kick" },
                    onSetAdmin = { memberAction = member.addressName to "admin" },
                )
            }
        }

        if (isAdmin) {
            HorizontalDivider()
            // Shown only to an active admin; it saves through onSaveSettings on its own Save
            // button, separate from every other section.
            AdminSettings(group, dateTimeFormat, onSaveSettings)
            // Only opens the reset confirmation; onResetCode runs solely from that dialog's Reset
            // button.
            OutlinedButton(onClick = { confirmReset = true }) { Text("Reset code") }
            Text(
                "Old QR codes stop working for new joins. Everyone already in stays in.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider()
        // Active groups confirm before leaving and offer delete to the admin; in any other status
        // the Leave button calls onLeave at once and delete is not offered.
        if (group.status == GroupStatus.ACTIVE) {
            TextButton(onClick = { confirmLeave = true }) { Text("Leave group") }
            // Only the admin can delete the group.
            if (isAdmin) {
                TextButton(onClick = { confirmDelete = true }) { Text("Delete group") }
            }
        } else {
            TextButton(onClick = onLeave) { Text("Leave") }
        }
    }

    // The viewer is drawn only while the group still has a picture path; with no path nothing is
    // shown, whatever the flag says.
    if (showPicturePreview) {
        group.picturePath?.let {
            FullScreenImageViewer(
                path = it,
                onDismiss = { showPicturePreview = false },
            )
        }
    }
    // Both outcomes clear the bytes first so the dialog closes; only a finished crop reaches
    // onSetPicture, and it passes the cropped bytes, not the original file.
    cropPortrait?.let { bytes ->
        ImageCropDialog(
            sourceBytes = bytes,
            onDismiss = { cropPortrait = null },
            onCropped = { cropped ->
                cropPortrait = null
                onSetPicture(cropped)
            },
        )
    }

    // InviteDialog leaves composition whenever inviting is false, so its remembered picks start
    // empty each time it opens.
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

    // Reset clears the flag before calling onResetCode; Cancel and dismissing only clear it.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset the group code?") },
            text = {
                Text(
                    "Every QR code shared so far stops working for new joins. Members stay in."
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmReset = false; onResetCode() }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
        )
    }

    // Reached from the Delete group button or from the admin leave dialog's delete choice;
    // onDelete runs only from this dialog's Delete button.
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
            // The viewer is filtered out so the admin can't pick themself as the new admin; an
            // empty list means the admin is alone and can only delete. Choosing delete swaps this
            // dialog for the delete confirmation instead of deleting straight away.
            AdminLeaveDialog(
                members = members.filter { it.addressName != myAddress },
                labels = labels,
                onDismiss = { confirmLeave = false },
                onLeave = { address ->
                    confirmLeave = false
                    onHandOverAndLeave(address)
                },
                onDelete = {
                    confirmLeave = false
                    confirmDelete = true
                },
            )
        } else {
            // Non-admins get a plain confirmation; onLeave runs only from its Leave button.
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
        // The title falls back to "this member" when the address has no label. Confirm clears
        // memberAction first, then calls onKick for "kick" and onHandOver for anything else.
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

// Admin section of the group settings: the editable fields are kept in state and
// saved with the button.
@Composable
private fun AdminSettings(
    entity: GroupEntity,
    dateFormat: DateFormat,
    onSave: (GroupSettingsEdit) -> Unit,
) {
    // Each field is remembered with its source value as the key. If a later entity carries a
    // different value, that field resets to it and loses any unsaved edit, while fields whose
    // source did not change keep their edits.
    var name by remember(entity.name) { mutableStateOf(entity.name) }
    var description by remember(entity.description) { mutableStateOf(entity.description) }
    var joinMode by remember(entity.joinMode) { mutableStateOf(entity.joinMode) }
    var absEnabled by remember(entity.absenceEnabled) { mutableStateOf(entity.absenceEnabled) }
    // Day counts are kept as text for DaysField and parsed only for the preview and on save.
    var absDays by remember(entity.absenceDays) { mutableStateOf(entity.absenceDays.toString()) }
    var lifeEnabled by remember(entity.lifetimeEnabled) { mutableStateOf(entity.lifetimeEnabled) }
    // A lifetime of zero or less starts as an empty field rather than "0", so the admin types a
    // fresh number when switching it on.
    var lifeDays by remember(entity.lifetimeDays) {
        mutableStateOf(if (entity.lifetimeDays > 0) entity.lifetimeDays.toString() else "")
    }
    // Message from the last Save press that failed; every press clears it first.
    var error by remember { mutableStateOf<String?>(null) }

    Text("Group settings (only you, the admin)", style = MaterialTheme.typography.titleSmall)
    // Input past GroupManager.MAX_NAME characters is cut off while typing, so a longer paste is
    // truncated rather than rejected; the description field below does the same with
    // MAX_DESCRIPTION.
    OutlinedTextField(
        value = name, onValueChange = { name = it.take(GroupManager.MAX_NAME) },
        label = { Text("Group name") }, singleLine = true, modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = description, onValueChange = { description = it.take(GroupManager.MAX_DESCRIPTION) },
        label = { Text("Description (shown to visitors and invite holders)") },
        modifier = Modifier.fillMaxWidth(), maxLines = 3
    )
    Text("Who can join", style = MaterialTheme.typography.labelLarge)
    // The chosen join mode stays local until Save settings sends it.
    JoinModeChoice(selected = joinMode, onSelect = { joinMode = it })

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Delete when I'm away")
            Text(
                "If you don't open JalneVia for this many days, the group is deleted for everyone. Only " +
                    "opening the app counts.", style = MaterialTheme.typography.bodySmall
            )
        }
        // Switching this off hides the day field but keeps its text; on save that text is then
        // ignored.
        Switch(checked = absEnabled, onCheckedChange = { absEnabled = it })
    }
    if (absEnabled) {
        DaysField(value = absDays, label = "Days (1–365)", onChange = { absDays = it })
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = lifeEnabled,
            onCheckedChange = { lifeEnabled = it })
        Column {
            Text("End date")
            Text(
                "The group is deleted for everyone this many days after it was created.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    if (lifeEnabled) {
        DaysField(value = lifeDays, label = "Days after creation (1–365)", onChange = { lifeDays = it })
        // The preview appears only for a whole number in 1..365 and counts from creation, not from
        // today: for 30 it shows createdAt plus 30 × GroupManager.DAY_MS, formatted as a date.
        val d = lifeDays.toIntOrNull()
        if (d != null && d in 1..365) {
            val ends = entity.createdAt + d * GroupManager.DAY_MS
            Text(
                "Ends on ${dateFormat.format(Date(ends))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Button(
        onClick = {
            error = null
            val d = absDays.toIntOrNull()
            val ld = lifeDays.toIntOrNull()
            when {
                // Checks run in order and stop at the first failure: a blank name, then away-days,
                // then end-date days. A day count is checked only while its option is on, so with
                // away-days off, a "0" left in that field still saves.
                name.isBlank() -> error = "Group name can't be empty."
                absEnabled && (d == null || d !in 1..365) -> error = "Away-days must be between 1 and 365."
                // On success the name and description are trimmed. A disabled away option always
                // sends 30 days and a disabled end date sends 0, whatever the fields hold. The ?:
                // defaults never apply while an option is on, because the checks above already
                // passed.
                lifeEnabled && (ld == null || ld !in 1..365) -> error = "End-date days must be between 1 and 365."
                else -> onSave(
                    GroupSettingsEdit(
                        name = name.trim(), description = description.trim(), joinMode = joinMode,
                        absenceEnabled = absEnabled, absenceDays = if (absEnabled) d ?: 30 else 30,
                        lifetimeEnabled = lifeEnabled, lifetimeDays = if (lifeEnabled) ld ?: 0 else 0
                    )
                )
            }
        },
    ) { Text("Save settings") }
}

@Composable
private fun DaysField(
    value: String,
    label: String,
    onChange: (String) -> Unit,
) {
    // Non-digits are dropped and at most the first three digits are kept, so "4a56" becomes "456"
    // and "1234" becomes "123". The 1..365 range is left to AdminSettings: "456" passes here and
    // fails on save.
    OutlinedTextField(
        value = value,
        onValueChange = { input -> onChange(input.filter(Char::isDigit).take(3)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(200.dp),
    )
}

/** Pick contacts to invite to the group. */
@Composable
private fun InviteDialog(
    candidates: List<ContactEntity>,
    onDismiss: () -> Unit,
    onInvite: (List<String>) -> Unit,
) {
    // Addresses picked so far, in picking order; being a snapshot list, every change recomposes
    // both the checkboxes and the confirm button.
    val picked = remember { mutableStateListOf<String>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { inviteDialogTitleText() },
        text = {
            inviteDialogBody(candidates, picked)
        },
        confirmButton = { inviteDialogConfirm(onInvite, picked) },
        dismissButton = { inviteDialogDismiss(onDismiss) },
    )
}

@Composable
private fun inviteDialogBody(
    invitable: List<ContactEntity>,
    picked: SnapshotStateList<String>,
) {
    // With no candidates only the explanatory text shows, and Invite stays disabled because
    // nothing can be picked.
    if (invitable.isEmpty()) {
        inviteDialogEmptyText()
    } else {
        // Height is capped at 360 dp so a long contact list scrolls inside the dialog; items are
        // keyed by address.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            items(invitable, key = { it.addressName }) { contact ->
                InviteDialogContactItem(contact, picked)
            }
        }
    }
}

@Composable
private fun inviteDialogConfirm(
    onInvite: (List<String>) -> Unit,
    picked: SnapshotStateList<String>,
) {
    // Passes a copy of the picked addresses in picking order, and stays disabled until at least
    // one address is picked.
    TextButton(
        onClick = { onInvite(picked.toList()) },
        enabled = picked.isNotEmpty(),
    ) {
        inviteDialogConfirmText()
    }
}

@Composable
private fun inviteDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        inviteDialogDismissText()
    }
}

@Composable
private fun inviteDialogEmptyText() {
    Text("All your contacts are already in this group, or you have no confirmed contacts yet.")
}

@Composable
private fun inviteDialogTitleText() {
    Text("Invite to the group")
}

@Composable
private fun inviteDialogConfirmText() {
    Text("Invite")
}

@Composable
private fun inviteDialogDismissText() {
    Text("Cancel")
}

@Composable
private fun inviteDialogItem(
    contact: ContactEntity,
    picked: SnapshotStateList<String>,
) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The box is checked exactly when the address is in picked, so adding on check and
        // removing on uncheck keep each address in the list at most once.
        Checkbox(checked = contact.addressName in picked, onCheckedChange = { on ->
            if (on) picked += contact.addressName else picked -= contact.addressName
        })
        Spacer(Modifier.width(8.dp))
        Text(contact.addressName)
    }
}

/** Admin leaves → hand the admin role to someone else (or delete the group if alone). */
@Composable
private fun AdminLeaveDialog(
    members: List<GroupMemberEntity>,
    labels: Map<String, MemberLabel>,
    onDelete: () -> Unit,
    onLeave: (transferTo: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The chosen new admin's address; it stays null until a row is tapped, and that keeps Leave
    // disabled.
    val selected = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Leave group?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With nobody else in the group only the explanation shows, and the confirm row
                // offers Delete group alone.
                if (members.isEmpty()) {
                    Text("Nobody else is in this group. You can only delete it.")
                } else {
                    Text("Choose who becomes the admin before you leave — or delete the group for everyone.")
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Tapping the whole row or its radio button selects that member; only one
                        // address is held, so picking another replaces it.
                        items(members, key = { it.addressName }) { m ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selected.value = m.addressName }
                                    .padding(vertical = 2.dp),
                            ) {
                                RadioButton(
                                    selected = selected.value == m.addressName,
                                    onClick = { selected.value = m.addressName },
                                )
                                ProfileAvatar(labels[m.addressName]?.picturePath, 30.dp)
                                Spacer(Modifier.width(8.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // Shows the label name, or the raw address without one, plus
                                    // an admin tag. The address is repeated underneath only when
                                    // the member has a non-blank display name.
                                    Text(
                                        (labels[m.addressName]?.name ?: m.addressName) + if (m.isAdmin) "  (admin)" else "",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    if (!m.displayName.isNullOrBlank()) {
                                        Text(
                                            m.addressName,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                // Delete is offered even when other members exist; it just calls onDelete, which
                // the screen turns into the separate delete confirmation.
                TextButton(onClick = onDelete) { Text("Delete group", color = MaterialTheme.colorScheme.error) }
                if (members.isNotEmpty()) {
                    // Passes the chosen address to onLeave; the enabled flag keeps the button from
                    // firing with nothing chosen.
                    TextButton(onClick = { selected.value?.let(onLeave) }, enabled = selected.value != null) {
                        Text("Leave")
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun MemberRow(
    label: MemberLabel,
    member: GroupMemberEntity,
    canAct: Boolean,
    working: Boolean,
    onSetHidden: (Boolean) -> Unit,
    onRemove: () -> Unit,
    onSetAdmin: () -> Unit,
) {
    // Each row has its own menu-open flag, and every menu item closes the menu before calling out.
    var menu by remember { mutableStateOf(false) }
    // The supporting line joins the Admin and Hidden by you tags with " · " and is left out when
    // neither applies.
    ListItem(
        headlineContent = { Text(label.name) },
        leadingContent = { ProfileAvatar(label.picturePath, size = 36.dp) },
        supportingContent = {
            val tags = listOfNotNull(
                if (member.isAdmin) "Admin" else null,
                if (member.hiddenByMe) "Hidden by you" else null,
            )
            if (tags.isNotEmpty()) Text(tags.joinToString(" · "))
        },
        trailingContent = {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, null) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Hiding is not offered on an admin's row; the item asks for the opposite of the
                // current hiddenByMe value.
                if (!member.isAdmin) {
                    DropdownMenuItem(
                        text = { Text(if (member.hiddenByMe) "Show their messages" else "Hide their messages") },
                        onClick = { menu = false; onSetHidden(!member.hiddenByMe) },
                    )
                }
                // Member management options are only offered when the viewer may act on members.
                if (canAct) {
                    // These callbacks only set memberAction in GroupInfoScreen; the actual removal
                    // or hand-over waits for the confirmation dialog there.
                    DropdownMenuItem(
                        text = { Text("Remove from group") },
                        onClick = { menu = false; onRemove() },
                    )
                    DropdownMenuItem(
                        text = { Text("Make admin") },
                        onClick = { menu = false; onSetAdmin() },
                    )
                }
            }
        },
    )
}
