package nl.jalnevia.app

/** Hands admin of [groupId] to [newAdmin]. */
internal suspend fun handOverGroup(controller: AppController, groupId: String, newAdmin: String) {
    // This does not leave the group; handOverAndLeaveGroup does both steps.
    controller.groups.handOver(groupId, newAdmin)
}
