/*
 * Forwards message text for a group to the controller's group sender.
 */
package nl.jalnevia.app

internal suspend fun sendGroupMessage(controller: AppController, groupId: String, text: String) {
    controller.groups.sendMessage(groupId, text)
}
