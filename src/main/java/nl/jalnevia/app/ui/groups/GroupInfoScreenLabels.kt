/*
 * Holds fixed Compose content lambdas for the group info screen's buttons, dialogs and menus, each
 * drawing a Text, an Icon or both. Lambdas with a RowScope receiver fit slots such as a Material3
 * Button's content. Those with no receiver fit slots that take plain composable content, such as a
 * dialog's title or text. Each is a val of an object, so it is built once and callers pass the
 * same lambda instance on every recomposition; nothing here holds state.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The internal modifier on every member keeps these lambdas visible only inside this module.
 */
object GroupInfoScreenLabels {
    /**
     * With a RowScope receiver, the Text is laid out as a child of the caller's row, so a button
     * places it beside any other content it adds.
     */
    internal val declineText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Decline")
    }

    internal val letInText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Let in")
    }

    internal val cancelInviteText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val inviteText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Invite")
    }

    /**
     * Text sets no maxLines here, so this long warning wraps to as many lines as the caller's
     * width needs.
     */
    internal val deleteGroupWarningText: @Composable (() -> Unit) = @Composable {
        Text("The group and its messages are deleted on every member's phone. This can't be undone.")
    }

    internal val youAreTheAdminText: @Composable (() -> Unit) = @Composable {
        Text("You're the admin")
    }

    internal val newGroupCodeTitleText: @Composable (() -> Unit) = @Composable {
        Text("New group code?")
    }

    internal val leaveGroupWarningText: @Composable (() -> Unit) = @Composable {
        Text("Its messages are deleted from this phone. You can only come back through the group's QR code or a new invitation.")
    }

    internal val descriptionText: @Composable (() -> Unit) = @Composable {
        Text("Description")
    }

    internal val removeFromGroupText: @Composable (() -> Unit) = @Composable {
        // The error color is read from MaterialTheme when the lambda runs, so it follows whichever
        // theme wraps the call site rather than one fixed when the object was created.
        Text("Remove from group", color = MaterialTheme.colorScheme.error)
    }

    /**
     * There is no Text beside this icon, so its contentDescription is the only label accessibility
     * services get for it.
     */
    internal val memberOptionsIcon: @Composable (() -> Unit) = @Composable {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "Member options",
                )
            }

    internal val nameText: @Composable (() -> Unit) = @Composable {
        Text("Name")
    }

    internal val inviteContactsTitleText: @Composable (() -> Unit) = @Composable {
        Text("Invite contacts")
    }

    internal val makeAdminText: @Composable (() -> Unit) = @Composable {
        Text("Make admin")
    }

    internal val newCodeText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("New code")
    }

    internal val newCodeWarningText: @Composable (() -> Unit) = @Composable {
        Text("Every QR code shared so far stops working for new joins. Members stay in.")
    }

    /**
     * This renders the same as the other Cancel lambdas, but it is a separate instance, so editing
     * it changes only the callers that pass this one.
     */
    internal val cancelNewCodeText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val shareGroupButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
                // A null contentDescription marks the icon as decorative, leaving the Text beside
                // it as what screen readers announce.
                Icon(Icons.Filled.QrCode, contentDescription = null)
                // The 6 dp start padding sets the gap between the icon and the label in the row.
                Text("Share group", Modifier.padding(start = 6.dp))
            }

    internal val handOverAndLeaveText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Hand over and leave")
    }

    internal val cancelHandOverText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val cancelDeleteGroupText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val deleteGroupText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete group", color = MaterialTheme.colorScheme.error)
    }

    internal val saveSettingsText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Save settings")
    }

    internal val newGroupCodeText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("New group code")
    }

    internal val leaveGroupText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Leave group", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteGroupForEveryoneText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete group for everyone", color = MaterialTheme.colorScheme.error)
    }

    internal val notificationSoundText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Notification sound…")
    }

    internal val removePictureText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Remove picture", color = MaterialTheme.colorScheme.error)
    }

    internal val inviteContactsButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Invite contacts")
    }

    internal val removeFromMyListText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Remove from my list", color = MaterialTheme.colorScheme.error)
    }

    internal val leaveText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Leave", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelLeaveText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val deleteText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Unlike deleteText, this sets no color, so the Text takes the content color that the caller's
     * slot supplies.
     */
    internal val cancelDeleteText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
}
