package nl.jalnevia.app

import androidx.compose.runtime.ProduceStateScope
import nl.jalnevia.app.group.GroupQr

/** Loads the QR content for a group and publishes it as the produced state. */
suspend fun ProduceStateScope<GroupQr.Content?>.loadGroupQrContent(controller: AppController, groupId: String) {
    // The produced state keeps its prior value until qrContent returns; a null result is published
    // as is.
    value = controller.groups.qrContent(groupId)
}
