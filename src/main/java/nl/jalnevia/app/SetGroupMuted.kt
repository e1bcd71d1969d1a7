package nl.jalnevia.app

/** Mutes or unmutes a group. */
internal suspend fun setGroupMuted(
    controller: AppController,
    groupId: String,
    muted: Boolean,
) {
    // The same call handles both directions; passing false unmutes the group.
    controller.groups.setMuted(groupId, muted)
}
