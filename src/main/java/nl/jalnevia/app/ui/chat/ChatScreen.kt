package nl.jalnevia.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.AppController
import nl.jalnevia.app.ClipboardCopyAction
import nl.jalnevia.app.ResendFileAction
import nl.jalnevia.app.SendFileAction
import nl.jalnevia.app.SendState
import nl.jalnevia.app.backup.AttachmentExport
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.MessageKind
import nl.jalnevia.app.data.db.PendingOutgoingEntity
import nl.jalnevia.app.data.db.label
import nl.jalnevia.app.ui.call.rememberCallStarter
import nl.jalnevia.app.ui.common.FullScreenImageViewer
import nl.jalnevia.app.ui.common.callSummary

private val labels = ChatScreenLabels

/**
 * The 1:1 chat with [contactAddressName]: its messages, the ones still waiting to go out (retry
 * now, cancel), the one being sent (stop), a text field, a file picker and the call buttons.
 * While shown, the contact is the controller's current peer and its chat counts as read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(controller: AppController, contactAddressName: String, showReadTicks: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contacts by remember { controller.contactRepository.observeAll() }.collectAsState(initial = emptyList())
    val contact = contacts.firstOrNull { it.addressName == contactAddressName }
    val messages by remember(contactAddressName) { controller.messageRepository.observeForContact(contactAddressName) }
        .collectAsState(initial = emptyList())
    val pendingAll by remember(contactAddressName) { controller.pendingOutgoingRepository.observeForContact(contactAddressName) }
        .collectAsState(initial = emptyList())
    val sendState by controller.sendState
    val deliveredTick by controller.deliveredTick
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val callStarter = rememberCallStarter(controller::startCall)
    val sendFile = remember(controller) { SendFileAction(controller) }
    val resendFile = remember(controller) { ResendFileAction(controller) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch { sendPickedFile(context, uri, sendFile::invoke) }
    }

    LaunchedEffect(contact?.addressName) { contact?.let { controller.selectContact(it) } }
    DisposableEffect(contactAddressName) {
        controller.visibleContactAddressName = contactAddressName
        onDispose { if (controller.visibleContactAddressName == contactAddressName) controller.visibleContactAddressName = null }
    }
    LaunchedEffect(contactAddressName, messages.size) { controller.markChatRead(contactAddressName) }

    val deliveredIds = messages.map { it.messageId }.toSet()
    val pending = pendingAll.filter { it.messageId !in deliveredIds }
    LaunchedEffect(messages.size, pending.size, deliveredTick) {
        val last = messages.size + pending.size - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(contact?.label() ?: contactAddressName) },
                actions = {
                    if (contact != null && !contact.isVerified) {
                        TextButton(onClick = { controller.confirmContact(contactAddressName) }, content = labels.confirmText)
                    }
                    if (contact?.isVerified == true && !contact.isBlocked) {
                        IconButton(onClick = { callStarter(contactAddressName, false) }, content = labels.voiceCallIcon)
                        IconButton(onClick = { callStarter(contactAddressName, true) }, content = labels.videoCallIcon)
                    }
                    IconButton(onClick = { picker.launch(arrayOf("*/*")) }, content = labels.sendFileIcon)
                },
            )
        },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    label = labels.messageText,
                    modifier = Modifier.weight(1f),
                )
                Button(
                    onClick = {
                        controller.send(draft.trim())
                        draft = ""
                    },
                    enabled = draft.isNotBlank() && contact != null,
                    content = labels.sendText,
                )
            }
        },
    ) { padding ->
        val itemContent = MessageItemContent(messages, showReadTicks) { resendFile(it.messageId) }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding)) {
            items(
                count = messages.size,
                key = ItemKeyFunction({ (it as MessageEntity).id }, messages),
                contentType = ItemContentTypeFunction(NullContentType, messages),
            ) { index -> itemContent(this, index) }
            items(count = pending.size, key = { "pending-" + pending[it].messageId }) { index ->
                PendingRow(
                    item = pending[index],
                    sending = (sendState as? SendState.Sending)?.messageId == pending[index].messageId,
                    onStop = controller::cancelSend,
                    onRetryNow = controller::retryPendingNow,
                    onCancel = controller::cancelPending,
                )
            }
        }
    }
}

/** A message that has not reached the contact yet. */
@Composable
private fun PendingRow(
    item: PendingOutgoingEntity,
    sending: Boolean,
    onStop: () -> Unit,
    onRetryNow: (PendingOutgoingEntity) -> Unit,
    onCancel: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f, fill = false)) {
            Text(item.text)
            Text(
                when {
                    sending -> "Sending…"
                    item.expired -> "Not sent"
                    else -> "Waiting to send"
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (sending) {
            IconButton(onClick = onStop, content = labels.stopSendingIcon)
        } else if (item.expired) {
            TextButton(onClick = { onRetryNow(item) }, content = labels.retryText)
            IconButton(onClick = { onCancel(item.messageId) }, content = labels.cancelIcon)
        } else {
            IconButton(onClick = { onRetryNow(item) }, content = labels.retryNowIcon)
            IconButton(onClick = { onCancel(item.messageId) }, content = labels.cancelIcon)
        }
    }
}

/**
 * One message: text, file (with a thumbnail for pictures and, for an outgoing file that did not
 * arrive, a retry) or call; its time and, for outgoing messages with [showReadTicks], whether it
 * was read. A long press copies the text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(message: MessageEntity, showReadTicks: Boolean, onResendFile: (MessageEntity) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    var viewing by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier
                .sizeIn(maxWidth = 320.dp)
                .background(
                    if (message.outgoing) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .combinedClickable(
                    onClick = { if (message.localPath != null && message.mimeType?.startsWith("image/") == true) viewing = true },
                    onLongClick = { scope.launch { ClipboardCopyAction(clipboard, message.text)() } },
                )
                .padding(10.dp),
        ) {
            when (message.kind) {
                MessageKind.TEXT -> Text(message.text)
                MessageKind.CALL -> Text(callSummary(message))
                MessageKind.FILE -> {
                    if (message.mimeType?.startsWith("image/") == true) {
                        val thumbnail by produceState<Bitmap?>(null, message.localPath) {
                            value = decodeMessageThumbnail(context, message)
                        }
                        thumbnail?.let { Image(it.asImageBitmap(), contentDescription = message.fileName) }
                    }
                    Text(message.fileName ?: message.text)
                    val status = when (message.fileStatus) {
                        FileMessageStatus.SENDING -> "Sending…"
                        FileMessageStatus.FAILED -> "Not sent"
                        FileMessageStatus.NOT_TRANSFERRED -> "Not transferred"
                        else -> null
                    }
                    status?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                    if (message.outgoing && (message.fileStatus == FileMessageStatus.FAILED || message.fileStatus == FileMessageStatus.NOT_TRANSFERRED)) {
                        TextButton(onClick = { onResendFile(message) }, content = labels.retryText)
                    }
                }
            }
            val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp))
            // A file shows ticks only once sent; a text or call here has no file status.
            val sent = message.fileStatus == null || message.fileStatus == FileMessageStatus.SENT
            val ticks = if (message.outgoing && showReadTicks && sent) (if (message.readAt != null) " ✓✓" else " ✓") else ""
            Text(time + ticks, style = MaterialTheme.typography.labelSmall)
        }
    }
    val path = message.localPath
    if (viewing && path != null) FullScreenImageViewer(path) { viewing = false }
}

/** A picture file as a bitmap of at most about 480 px a side, or null when it can't be read. */
internal suspend fun decodeThumbnail(context: Context, path: String?, maxSide: Int = 480): Bitmap? = withContext(Dispatchers.IO) {
    if (path == null) return@withContext null
    runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        AttachmentExport.open(context, path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) sample *= 2
        AttachmentExport.open(context, path)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()
}
