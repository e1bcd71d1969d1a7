/*
 * Marks a group read only while the app is in the foreground; otherwise nothing changes.
 */
package nl.jalnevia.app

import androidx.compose.runtime.MutableState

internal suspend fun markGroupReadIfForeground(controller: AppController, groupId: String, appInForeground: MutableState<Boolean>) {
    if (appInForeground.value) {
        controller.groups.markRead(groupId)
    }
}
