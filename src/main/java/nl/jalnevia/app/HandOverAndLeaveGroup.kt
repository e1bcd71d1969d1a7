package nl.jalnevia.app

/** Moves admin to [newAdmin], then leaves the group. */
internal suspend fun handOverAndLeaveGroup(
    controller: AppController,
    groupId: String,
    newAdmin: String,
) {
    // Hand over must run first; if it throws, leave never runs.
    controller.groups.handOver(groupId, newAdmin)
    controller.groups.leave(groupId)
}
