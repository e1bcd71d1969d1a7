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

/**
 * Every value here captures no state, so each one is built once and the same instance is reused by
 * every composition. The receiver type decides which slot it fits: RowScope for button content,
 * LazyItemScope for lazy list items, and no receiver for title, label and icon slots.
 */
internal object ComposableSingletonsGroupsListScreenKt {
    /**
     * The icon has no content description because the text beside it already names the action, so
     * accessibility services read the label only once. softWrap false with maxLines 1 keeps the
     * label on a single line, so a narrow width clips the text instead of making the button
     * taller.
     */
    internal val `lambda$1869285248`: @Composable RowScope.() -> Unit = {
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
     * Uses the same 18 dp icon, 4 dp gap and single-line label as the New group button, so the
     * buttons line up when shown together.
     */
    internal val `lambda$_308791490`: @Composable RowScope.() -> Unit = {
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

    internal val `lambda$2138959043`: @Composable RowScope.() -> Unit = {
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
     * The top padding separates the Invitations heading from the list items above it.
     */
    internal val `lambda$_960841948`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Invitations",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val `lambda$2025540835`: @Composable RowScope.() -> Unit = {
        Text(text = "Decline")
    }

    internal val `lambda$_65706342`: @Composable RowScope.() -> Unit = {
        Text(text = "Join")
    }

    internal val `lambda$965509453`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    // Empty-state message shown when there are no groups
    internal val `lambda$223236941`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "No groups yet. Start one, or join one by scanning its QR code.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    internal val `lambda$377978981`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1591904398`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * This icon has no text beside it, so it carries its own content description for accessibility
     * services.
     */
    internal val `lambda$126760169`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode,
            contentDescription = "Share group",
        )
    }

    internal val `lambda$_1445280771`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$_1335763772`: @Composable () -> Unit = {
        Text(text = "Join a group")
    }

    internal val `lambda$1534163640`: @Composable RowScope.() -> Unit = {
        Text(text = "Scan with camera")
    }

    internal val `lambda$1573194031`: @Composable RowScope.() -> Unit = {
        Text(text = "Scan from picture")
    }

    internal val `lambda$_1903877904`: @Composable RowScope.() -> Unit = {
        Text(text = "Paste code")
    }

    internal val `lambda$1881725596`: @Composable RowScope.() -> Unit = {
        Text(text = "Join")
    }

    internal val `lambda$2097765918`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1991242595`: @Composable () -> Unit = {
        Text(text = "Paste a group code")
    }

    internal val `lambda$_1437405634`: @Composable () -> Unit = {
        Text(text = "Group code, or the whole message")
    }

    internal val `lambda$913764667`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$1023281666`: @Composable () -> Unit = {
        Text(text = "Join by NFC")
    }

    internal val `lambda$_1353717908`: @Composable () -> Unit = {
        Text(text = "New group")
    }

    internal val `lambda$1081424315`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val `lambda$325692644`: @Composable () -> Unit = {
        Text(text = "Description (optional)")
    }

    internal val `lambda$372533203`: @Composable RowScope.() -> Unit = {
        Text(text = "Create")
    }

    internal val `lambda$_720101999`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
