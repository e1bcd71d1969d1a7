/*
 * Passes the leave request to controller.groups, showing no notice afterwards.
 */
package nl.jalnevia.app

/** Leaves the group. */
internal suspend fun leaveGroup(controller: AppController, groupId: String) {
    controller.groups.leave(groupId)
}
