/*
 * Shows the contacts as a Compose screen: favorites first, then everyone else, each group sorted
 * by label, in one lazy list. The screen holds no contact data of its own. It reads the passed-in
 * list and hands every change to a caller callback. Several remembered nullable values drive the
 * overlays: a row tap sets the sheet contact, and a sheet action clears it while it sets a dialog
 * or viewer value. When one of these values is non-null, its bottom sheet, dialog or image viewer
 * is composed, and setting it back to null removes it. This way one click closes the sheet and
 * opens the next overlay.
 */
package nl.jalnevia.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.label
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.NoticeBar
import nl.jalnevia.app.ui.common.ProfileAvatar

/**
 * Opting in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs; all list data arrives through contacts and every mutation leaves through the
 * callbacks, so the screen redraws only when the caller passes a new list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsListScreen(
    contacts: List<ContactEntity>,
    onAddContact: () -> Unit,
    onSendMessage: (ContactEntity) -> Unit,
    onDeleteContact: (ContactEntity) -> Unit,
    onSetBlocked: (ContactEntity, Boolean) -> Unit,
    onConfirm: (ContactEntity) -> Unit,
    onRename: (ContactEntity, String) -> Unit,
    onOpenNotificationSettings: (ContactEntity) -> Unit,
    onRefetchName: (ContactEntity) -> Unit,
    onSetFavorite: (ContactEntity, Boolean) -> Unit,
    onRefetchProfilePicture: (ContactEntity) -> Unit,
    onShareContactQr: (ContactEntity) -> Unit,
    onCall: (ContactEntity, Boolean) -> Unit,
) {
    // Non-null while the action sheet is open for this contact; set by a row tap and cleared on
    // dismissal or by any sheet action.
    var sheetContact by remember { mutableStateOf<ContactEntity?>(null) }
    // Each dialog value stores the ContactEntity object as it was when the sheet action was
    // tapped, so the dialog text uses that object's label even if the list updates meanwhile.
    var deleteDialogContact by remember { mutableStateOf<ContactEntity?>(null) }
    var renameDialogContact by remember { mutableStateOf<ContactEntity?>(null) }
    // Set from a row avatar tap only when the contact has a picture path, since ContactRow passes
    // no avatar click handler when the path is null.
    var viewerImagePath by remember { mutableStateOf<String?>(null) }
    var blockDialogContact by remember { mutableStateOf<ContactEntity?>(null) }
    // Remembered so the sheet's animation and drag state survive recompositions while sheetContact
    // stays the same.
    val sheetState = rememberModalBottomSheetState()
    // Composition locals must be read here in composable scope; the rename dialog's Save handler
    // later uses both values from inside its onClick lambda.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = onAddContact) {
                Icon(Icons.Filled.Add, contentDescription = "Add contact")
            }
        },
    ) { padding ->
        if (contacts.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No contacts yet", style = MaterialTheme.typography.titleMedium)
                    Text("Tap + to pair with someone", style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            // Recomputed on each recomposition with the current contacts list; favorites and rest
            // never share a contact, because each contact lands in exactly one of them.
            val (favorites, rest) = sectionedContacts(contacts)
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only the favorites call passes a header key, so the "Favorites" header appears
                // only when at least one favorite exists. Both sections feed one LazyColumn, so
                // the addressName row keys must be distinct across the whole list; Compose's lazy
                // list fails on duplicate keys.
                contactSection("favorites-header", favorites, { sheetContact = it }, onSetFavorite, { viewerImagePath = it.profilePicturePath })
                contactSection(null, rest, { sheetContact = it }, onSetFavorite, { viewerImagePath = it.profilePicturePath })
            }
        }
    }

    // Which rows the sheet shows depends on the flags. An unverified, unblocked contact gets
    // Confirm and Send message. A verified, unblocked one gets Send message, Call and Call with
    // video. A blocked contact gets none of these, only the rows every contact has, with "Unblock
    // contact".
    sheetContact?.let { contact ->
        ModalBottomSheet(onDismissRequest = { sheetContact = null }, sheetState = sheetState) {
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                Text(
                    text = contact.label(),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Same isPushGone flag that puts the error icon on the row, repeated here as a
                // notice at the top of the sheet.
                if (contact.isPushGone) {
                    NoticeBar("Can't reach this contact")
                }
                // Confirm calls onConfirm directly, with no dialog, and closes the sheet first.
                if (!contact.isVerified && !contact.isBlocked) {
                    ListItem(
                        headlineContent = { Text("Confirm") },
                        modifier = Modifier.clickable { sheetContact = null; onConfirm(contact) },
                        supportingContent = { Text("Mark this contact as verified") },
                        leadingContent = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
                    )
                }
                if (!contact.isBlocked) {
                    ListItem(
                        headlineContent = { Text("Send message") },
                        modifier = Modifier.clickable { sheetContact = null; onSendMessage(contact) },
                        leadingContent = { Icon(Icons.Filled.Email, contentDescription = null) },
                    )
                }
                // Both call rows use the same callback, and the Boolean chooses the call type:
                // false for voice, true for video.
                if (!contact.isBlocked && contact.isVerified) {
                    ListItem(
                        headlineContent = { Text("Call") },
                        modifier = Modifier.clickable { sheetContact = null; onCall(contact, false) },
                        leadingContent = { Icon(Icons.Filled.Call, contentDescription = null) },
                    )
                    ListItem(
                        headlineContent = { Text("Call with video") },
                        modifier = Modifier.clickable { sheetContact = null; onCall(contact, true) },
                        leadingContent = { Icon(Icons.Filled.Videocam, contentDescription = null) },
                    )
                }
                // Rename opens the app's own dialog instead of calling a callback, so it only
                // moves the contact from the sheet value to the rename value.
                ListItem(
                    headlineContent = { Text("Rename") },
                    modifier = Modifier.clickable { renameDialogContact = contact; sheetContact = null },
                    leadingContent = { Icon(Icons.Filled.Edit, contentDescription = null) },
                )
                // The rows from here to Share QR code hand the contact to their callback first and
                // then close the sheet; they have no confirmation step.
                ListItem(
                    headlineContent = { Text("Notification settings") },
                    modifier = Modifier.clickable { onOpenNotificationSettings(contact); sheetContact = null },
                    leadingContent = { Icon(Icons.Filled.Notifications, contentDescription = null) },
                )
                ListItem(
                    headlineContent = { Text("Refetch name") },
                    modifier = Modifier.clickable { onRefetchName(contact); sheetContact = null },
                    supportingContent = { Text("Ask the contact for their current name") },
                    leadingContent = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                )
                ListItem(
                    headlineContent = { Text("Refetch profile picture") },
                    modifier = Modifier.clickable { onRefetchProfilePicture(contact); sheetContact = null },
                    supportingContent = { Text("Ask the contact for their current picture") },
                    leadingContent = { Icon(Icons.Filled.AccountCircle, contentDescription = null) },
                )
                ListItem(
                    headlineContent = { Text("Share QR code") },
                    modifier = Modifier.clickable { onShareContactQr(contact); sheetContact = null },
                    supportingContent = { Text("Let a third person pair with ${contact.label()} directly") },
                    leadingContent = { Icon(Icons.Filled.Share, contentDescription = null) },
                )
                // The label follows isBlocked, and so does the branch below: unblocking calls
                // onSetBlocked at once, while blocking goes through the block dialog.
                ListItem(
                    headlineContent = { Text(if (contact.isBlocked) "Unblock contact" else "Block contact") },
                    modifier = Modifier.clickable {
                        sheetContact = null
                        // Unblocking happens at once; blocking asks for confirmation first
                        if (contact.isBlocked) {
                            onSetBlocked(contact, false)
                        } else {
                            blockDialogContact = contact
                        }
                    },
                    leadingContent = { Icon(Icons.Filled.Block, contentDescription = null) },
                )
                // Deleting always goes through the dialog below; nothing is removed until its
                // Delete button is pressed.
                ListItem(
                    headlineContent = { Text("Delete contact") },
                    modifier = Modifier.clickable { deleteDialogContact = contact; sheetContact = null },
                    leadingContent = { Icon(Icons.Filled.Delete, contentDescription = null) },
                )
            }
        }
    }

    // onDeleteContact runs only from the Delete button. Cancel or a tap outside just clears the
    // value, so nothing is removed.
    deleteDialogContact?.let { dialogContact ->
        AlertDialog(
            onDismissRequest = { deleteDialogContact = null },
            confirmButton = { TextButton(onClick = { onDeleteContact(dialogContact); deleteDialogContact = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleteDialogContact = null }) { Text("Cancel") } },
            title = { Text("Delete contact?") },
            text = { Text("This removes ${dialogContact.label()} and their message history from this device only.") },
        )
    }

    // The only path that calls onSetBlocked with true; the sheet's block row only sets this value.
    blockDialogContact?.let { b ->
        AlertDialog(
            onDismissRequest = { blockDialogContact = null },
            confirmButton = {
                TextButton(onClick = {
                    onSetBlocked(b, true)
                    blockDialogContact = null
                }) { Text("Block") }
            },
            dismissButton = { TextButton(onClick = { blockDialogContact = null }) { Text("Cancel") } },
            title = { Text("Block contact?") },
            text = { Text("You won't be able to message ${b.label()}. You can unblock them any time, from here or Settings.") },
        )
    }

    // The name state is keyed on dialogContact, so opening the dialog for another contact resets
    // the field. It starts from that contact's displayName, or from an empty field when
    // displayName is null.
    renameDialogContact?.let { dialogContact ->
        var name by remember(dialogContact) { mutableStateOf(dialogContact.displayName.orEmpty()) }
        // Save passes the field text as typed, with no trimming or empty check in this screen. It
        // hides the keyboard and clears focus before clearing the dialog value, so the keyboard is
        // closed while the text field is still composed.
        AlertDialog(
            onDismissRequest = { renameDialogContact = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                        onRename(dialogContact, name)
                        renameDialogContact = null
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameDialogContact = null }) { Text("Cancel") } },
            title = { Text("Rename contact") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }) },
        )
    }

    // Composed after the sheet and dialogs; its close callback clears the path, which removes the
    // viewer.
    viewerImagePath?.let { path ->
        FullScreenImageViewer(path, { viewerImagePath = null })
    }
}

/**
 * One contact row. A tap on the row opens the action sheet, and the star button sends the negated
 * favorite flag to onSetFavorite. The avatar can be tapped only when profilePicturePath is
 * non-null; otherwise ProfileAvatar gets a null onClick.
 */
@Composable
internal fun ContactRow(
    contact: ContactEntity,
    onOpenMenu: () -> Unit,
    onSetFavorite: (ContactEntity, Boolean) -> Unit,
    onViewPicture: () -> Unit,
) {
    ListItem(
        modifier = Modifier.clickable(onClick = onOpenMenu),
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long label shrink to leave room for the error
                // icon, while a short label keeps its natural width instead of stretching.
                Text(text = contact.label(), modifier = Modifier.weight(1f, fill = false))
                if (contact.isPushGone) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(Icons.Filled.Error, contentDescription = "Can't reach this contact", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                }
            }
        },
        leadingContent = {
            ProfileAvatar(path = contact.profilePicturePath, size = 40.dp, onClick = if (contact.profilePicturePath == null) null else onViewPicture)
        },
        trailingContent = {
            IconButton(onClick = { onSetFavorite(contact, !contact.isFavorite) }) {
                Icon(
                    imageVector = if (contact.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (contact.isFavorite) "Unfavorite" else "Favorite",
                    tint = if (contact.isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        supportingContent = when {
            // The first matching case wins. A blocked contact that never connected shows
            // "Blocked", and a pending announce shows only for unblocked, connected contacts. With
            // no match there is no supporting line at all.
            contact.isBlocked -> { { Text("Blocked") } }
            !contact.hasConnected -> { { Text("Not connected yet") } }
            contact.pushAnnouncePendingSince != null -> { { Text("Waiting for contact to come online") } }
            else -> null
        },
    )
}

/**
 * Splits the contacts into two groups in one pass, then sorts each group on its own, so sorting
 * never mixes favorites with the others.
 */
private fun sectionedContacts(contacts: List<ContactEntity>): Pair<List<ContactEntity>, List<ContactEntity>> {
    val favorites = mutableListOf<ContactEntity>()
    val rest = mutableListOf<ContactEntity>()
    contacts.forEach { if (it.isFavorite) favorites += it else rest += it }
    // Example labels "bob", "42", "Alice" sort to Alice, bob, 42: the letter-first key puts "42"
    // last, and the lowercase key puts alice before bob. An empty label has no first character, so
    // it sorts with the non-letters. sortedWith is stable, so ties keep their input order.
    return sortedContacts(favorites) to sortedContacts(rest)
}

// Names starting with a letter come first, then case-insensitive alphabetical order
private fun sortedContacts(contacts: List<ContactEntity>): List<ContactEntity> =
    contacts.sortedWith(
        compareBy<ContactEntity> { !it.label().firstOrNull()?.isLetter().let { letter -> letter == true } }
            .thenBy { it.label().lowercase() },
    )

/**
 * Emits an optional header item and then one row per contact into the caller's LazyColumn; both
 * calls from the screen add to the same list.
 */
private fun LazyListScope.contactSection(
    headerKey: String?,
    contacts: List<ContactEntity>,
    onOpenSheet: (ContactEntity) -> Unit,
    onSetFavorite: (ContactEntity, Boolean) -> Unit,
    onViewPicture: (ContactEntity) -> Unit,
) {
    // A null key or an empty group adds no header, so an empty favorites group leaves no stray
    // title.
    if (headerKey != null && contacts.isNotEmpty()) {
        item(key = headerKey) {
            Text(text = "Favorites", style = MaterialTheme.typography.labelLarge)
        }
    }
    // Rows are keyed by addressName, so when a favorite toggle moves a contact into the other
    // section, its row keeps its identity. Each lambda below captures this row's contact, so
    // callbacks get the entity that was rendered.
    items(contacts.size, key = { contacts[it].addressName }) { index ->
        val contact = contacts[index]
        ContactRow(
            contact = contact,
            onOpenMenu = { onOpenSheet(contact) },
            onSetFavorite = onSetFavorite,
            onViewPicture = { onViewPicture(contact) },
        )
    }
}
