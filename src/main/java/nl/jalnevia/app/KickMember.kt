package nl.jalnevia.app

/** Kicks [memberAddress] from the group. */
internal suspend fun kickMember(controller: AppController, groupId: String, memberAddress: String) {
    // No notice is shown here; failures from kick reach the caller.
    controller.groups.kick(groupId, memberAddress)
}
