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
 * Each slot's content lives here as one shared instance. A parent that passes it hands over an
 * equal argument on every recomposition, so Compose can skip that child. None of these capture
 * state, so text that depends on a changing value has to be built at its call site instead.
 */
object ComposableSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons. The plain () -> Unit
     * entries suit title, text, label and icon slots.
     */
    internal val lambda382163161: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Decline")
    }

    internal val lambda1288065502: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Let in")
    }

    internal val lambda1396550327: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val lambda2020564800: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Invite")
    }

    internal val lambda17153241: @Composable (() -> Unit) = @Composable {
        Text("The group and its messages are deleted on every member's phone. This can't be undone.")
    }

    internal val lambda1661696650: @Composable (() -> Unit) = @Composable {
        Text("You're the admin")
    }

    internal val lambda1709765753: @Composable (() -> Unit) = @Composable {
        Text("New group code?")
    }

    internal val lambda1728271060: @Composable (() -> Unit) = @Composable {
        Text("Its messages are deleted from this phone. You can only come back through the group's QR code or a new invitation.")
    }

    internal val lambda121574388: @Composable (() -> Unit) = @Composable {
        Text("Description")
    }

    internal val lambda1636709591: @Composable (() -> Unit) = @Composable {
        // The color is read from MaterialTheme when the lambda runs, so it follows whichever color
        // scheme surrounds the call site, light or dark.
        Text("Remove from group", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda658763291: @Composable (() -> Unit) = @Composable {
                // With no visible text beside it, this description is the only label accessibility
                // services can announce for the icon.
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "Member options",
                )
            }

    internal val lambda911033515: @Composable (() -> Unit) = @Composable {
        Text("Name")
    }

    internal val lambda833243655: @Composable (() -> Unit) = @Composable {
        Text("Invite contacts")
    }

    internal val lambda1116090368: @Composable (() -> Unit) = @Composable {
        Text("Make admin")
    }

    internal val lambda1097584178: @Composable (RowScope.() -> Unit) = @Composable {
        Text("New code")
    }

    internal val lambda641229638: @Composable (() -> Unit) = @Composable {
        Text("Every QR code shared so far stops working for new joins. Members stay in.")
    }

    internal val lambda690560692: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val lambda301235847: @Composable (RowScope.() -> Unit) = @Composable {
                // The description is null because the Text beside it already names the action; a
                // description here would be read out twice.
                Icon(Icons.Filled.QrCode, contentDescription = null)
                // The start padding keeps the label from touching the icon inside the row.
                Text("Share group", Modifier.padding(start = 6.dp))
            }

    internal val lambda1958308030: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Hand over and leave")
    }

    internal val lambda747614981: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val lambda992230210: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val lambda192422489: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete group", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1691893205: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Save settings")
    }

    internal val lambda1793160383: @Composable (RowScope.() -> Unit) = @Composable {
        Text("New group code")
    }

    internal val lambda828773429: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Leave group", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda981964090: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete group for everyone", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda549480007: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Notification sound…")
    }

    internal val lambda1346164749: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Remove picture", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1045716712: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Invite contacts")
    }

    internal val lambda828772916: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Remove from my list", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda2080732084: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Leave", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda203963086: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }

    internal val lambda1755967057: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val lambda1348943571: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
}
