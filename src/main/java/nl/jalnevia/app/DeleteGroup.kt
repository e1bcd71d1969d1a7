/*
 * Forwards a group deletion straight to controller.groups, showing no notice.
 */
package nl.jalnevia.app

/** Deletes the group. */
internal suspend fun deleteGroup(controller: AppController, groupId: String) {
    controller.groups.deleteGroup(groupId)
}
