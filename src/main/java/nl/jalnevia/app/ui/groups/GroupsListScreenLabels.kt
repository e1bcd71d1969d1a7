/*
 * Holds the fixed English labels, icons and empty-state message of the groups list screen as
 * composable lambdas in a single object. Each value is built once when the object is first used,
 * so callers can pass the same lambda instance into a slot instead of writing the Text or Icon
 * inline. The receiver type of each lambda decides where it fits: RowScope ones match the content
 * slot of Material3 buttons, LazyItemScope ones are item bodies in a lazy list, and plain ones
 * fill title, label or icon slots. Nothing here holds state or depends on call order.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object GroupsListScreenLabels {
    /**
     * The icon has no content description because the text next to it already names the button.
     * softWrap false with maxLines 1 keeps the label on one line in narrow rows, with 4.dp between
     * the 18.dp icon and the text.
     */
    internal val newGroupButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Group,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = "New group",
            modifier = Modifier.padding(start = 4.dp),
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Uses the same icon-plus-label layout as the new group button, so the buttons line up. The
     * scanner icon marks joining by QR code.
     */
    internal val joinButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = "Join",
            modifier = Modifier.padding(start = 4.dp),
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Follows the same 18.dp icon and one-line label pattern, and the label text is the only
     * description for screen readers.
     */
    internal val nfcButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Nfc,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = "NFC",
            modifier = Modifier.padding(start = 4.dp),
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * Section heading inside the lazy list, where the 8.dp top padding sets it off from the items
     * above.
     */
    internal val invitationsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Invitations",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val declineText: @Composable RowScope.() -> Unit = {
        Text(text = "Decline")
    }

    internal val joinInvitationText: @Composable RowScope.() -> Unit = {
        Text(text = "Join")
    }

    /**
     * The separator is its own lazy item, so it can be emitted between sections as a separate
     * entry.
     */
    internal val divider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    // Empty-state message shown when there are no groups
    internal val noGroupsYetText: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The Box fills the width and centers its content, so the message sits centered 48.dp
            // below the top. The onSurfaceVariant color keeps it muted against regular items.
            Text(
                text = "No groups yet. Start one, or join one by scanning its QR code.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    internal val cancelJoinText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val removeText: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * Unlike the button icons, this one carries a content description, since the lambda draws no
     * text to name it.
     */
    internal val shareGroupIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = "Share group",
        )
    }

    /**
     * Several lambdas show the same text, such as Cancel or Join, but each has its own name, so
     * each call site refers to its own value.
     */
    internal val cancelJoinOptionsText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val joinGroupText: @Composable () -> Unit = {
        Text(text = "Join a group")
    }

    internal val scanWithCameraText: @Composable RowScope.() -> Unit = {
        Text(text = "Scan with camera")
    }

    internal val scanFromPictureText: @Composable RowScope.() -> Unit = {
        Text(text = "Scan from picture")
    }

    internal val pasteCodeText: @Composable RowScope.() -> Unit = {
        Text(text = "Paste code")
    }

    internal val joinPastedCodeText: @Composable RowScope.() -> Unit = {
        Text(text = "Join")
    }

    internal val cancelPasteText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Plain lambdas like this one have no row or item receiver, so they fit slots such as the
     * title or label parameters of Material3 components.
     */
    internal val pasteGroupCodeText: @Composable () -> Unit = {
        Text(text = "Paste a group code")
    }

    internal val groupCodeOrMessageText: @Composable () -> Unit = {
        Text(text = "Group code, or the whole message")
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val joinByNfcText: @Composable () -> Unit = {
        Text(text = "Join by NFC")
    }

    internal val newGroupText: @Composable () -> Unit = {
        Text(text = "New group")
    }

    internal val nameText: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val descriptionOptionalText: @Composable () -> Unit = {
        Text(text = "Description (optional)")
    }

    /**
     * Create and the Cancel below are RowScope lambdas, so they go straight into button content
     * slots.
     */
    internal val createText: @Composable RowScope.() -> Unit = {
        Text(text = "Create")
    }

    internal val cancelCreateGroupText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
