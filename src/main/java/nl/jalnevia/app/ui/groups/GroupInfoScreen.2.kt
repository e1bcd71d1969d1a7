/*
 * Supports a group info screen with Compose UI pieces and helpers that read and write caller-owned
 * MutableState flags for the picture picker, member picker, menus and the leave, delete and kick
 * dialogs. Selection callbacks and confirm buttons first reset their own flag, then forward the
 * choice to a caller-supplied lambda. Cancel buttons only reset the flag. A picked image is read
 * on the IO dispatcher inside a caller-provided scope before it reaches the picture state.
 * MemberRow decides per member whether a trailing actions menu exists at all.
 */
package nl.jalnevia.app.ui.groups

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.db.GroupEntity
import nl.jalnevia.app.data.db.GroupMemberEntity
import nl.jalnevia.app.data.db.GroupRequestEntity

private fun pictureBytes(state: MutableState<ByteArray?>): ByteArray? = state.value

private fun isPickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun isMemberPickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMemberPickerOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun isLeaveDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLeaveDialogOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun isDeleteDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun isKickDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setKickDialogOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun pendingAction(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

/**
 * A null uri returns before any coroutine starts. If openInputStream yields null, bytes is null
 * and setPicture still runs with null.
 */
private fun onPictureSelected(scope: CoroutineScope, context: Context, state: MutableState<ByteArray?>, uri: Uri?) {
    val u = uri ?: return
    // Loads the picked image off the main thread and hands it to the picture state.
    scope.launch {
        val bytes = withContext(Dispatchers.IO) {
            // use closes the stream even if readBytes throws, and readBytes loads the whole image
            // into memory at once.
            context.contentResolver.openInputStream(u)?.use { it.readBytes() }
        }
        setPicture(state, bytes)
    }
}

/**
 * Approve, decline and setMemberHidden share one (String, Boolean) callback shape, keyed by
 * addressName, but the Boolean means different things: true approves and false declines here,
 * while for setMemberHidden it is the hidden flag.
 */
private fun declineRequest(onResult: (String, Boolean) -> Unit, entity: GroupRequestEntity) = onResult(entity.addressName, false)

private fun approveRequest(onResult: (String, Boolean) -> Unit, entity: GroupRequestEntity) = onResult(entity.addressName, true)

private fun setMemberHidden(onResult: (String, Boolean) -> Unit, entity: GroupMemberEntity, hidden: Boolean) = onResult(entity.addressName, hidden)

/**
 * The picture state is cleared to null before onPicked runs, so the bytes are forwarded only once
 * and no longer held in that state.
 */
private fun onPictureChosen(onPicked: (ByteArray) -> Unit, state: MutableState<ByteArray?>, it: ByteArray) {
    setPicture(state, null)
    onPicked(it)
}

private fun onMembersSelected(onSelected: (List<GroupMemberEntity>) -> Unit, state: MutableState<Boolean>, it: List<GroupMemberEntity>) {
    setMemberPickerOpen(state, false)
    onSelected(it)
}

/**
 * Labels are held as top-level composable lambdas so that they can be passed straight into
 * TextButton's RowScope content slot.
 */
internal val kickLabel: @Composable RowScope.() -> Unit = { Text("Kick") }

@Composable
internal fun KickConfirmButton(onKick: () -> Unit, state: MutableState<Boolean>) = TextButton(onClick = { setKickDialogOpen(state, false); onKick() }, content = kickLabel)

internal val cancelKickLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

@Composable
internal fun CancelKickButton(state: MutableState<Boolean>) = TextButton(onClick = { setKickDialogOpen(state, false) }, content = cancelKickLabel)

@Composable
internal fun DeleteConfirmText(entity: GroupEntity) = Text("Delete ${entity.name}?")

internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

@Composable
internal fun DeleteConfirmButton(onDelete: () -> Unit, state: MutableState<Boolean>) = TextButton(onClick = { setDeleteDialogOpen(state, false); onDelete() }, content = deleteLabel)

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

@Composable
internal fun CancelDeleteButton(state: MutableState<Boolean>) = TextButton(onClick = { setDeleteDialogOpen(state, false) }, content = cancelDeleteLabel)

private fun onLeaveOptionSelected(onSelected: (String) -> Unit, state: MutableState<Boolean>, it: String) {
    setLeaveDialogOpen(state, false)
    onSelected(it)
}

@Composable
internal fun LeaveConfirmText(entity: GroupEntity) = Text("Leave ${entity.name}?")

internal val leaveLabel: @Composable RowScope.() -> Unit = { Text("Leave") }

@Composable
internal fun LeaveConfirmButton(onLeave: () -> Unit, state: MutableState<Boolean>) = TextButton(onClick = { setLeaveDialogOpen(state, false); onLeave() }, content = leaveLabel)

internal val cancelLeaveLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

@Composable
internal fun CancelLeaveButton(state: MutableState<Boolean>) = TextButton(onClick = { setLeaveDialogOpen(state, false) }, content = cancelLeaveLabel)

/**
 * The pending pair is cleared first. Only an exact, case-sensitive match of "kick" goes to onKick,
 * so ("Kick", "x") or ("", "x") calls onOther("x"). s1 goes to whichever lambda is chosen.
 */
private fun runPendingAction(s: String, onKick: (String) -> Unit, s1: String, onOther: (String) -> Unit, state: MutableState<Pair<String, String>?>) {
    setPendingAction(state, null)
    if (s == "kick") onKick(s1) else onOther(s1)
}

@Composable
private fun MemberRow(
    member: GroupMemberEntity,
    label: MemberLabel,
    isMe: Boolean,
    adminView: Boolean,
    onSetHidden: (Boolean) -> Unit,
    onKick: () -> Unit,
    onMakeAdmin: () -> Unit
) {
    // Each row keeps its own menu flag, so opening one member's menu does not open another's. The
    // flag resets when the row leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
    // The actions menu is shown for other members only; other admins only in the admin view.
    val trailing: (@Composable () -> Unit)? = if (!isMe && (!member.isAdmin || adminView)) {
        { MemberRowTrailing(menuOpen, member, onSetHidden, adminView, onMakeAdmin, onKick) }
    } else {
        // With a null trailing slot, ListItem draws no trailing content, so rows for yourself, or
        // for admins outside the admin view, offer no actions.
        null
    }
    ListItem(
        headlineContent = { MemberRowHeadline(label) },
        supportingContent = { MemberRowSupporting(member) },
        leadingContent = { MemberRowLeading(label) },
        trailingContent = trailing
    )
}

/**
 * This helper and setMenuOpen read and write the per-row menu flag created in MemberRow.
 */
private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
