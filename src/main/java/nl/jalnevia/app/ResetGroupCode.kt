package nl.jalnevia.app

/** Makes a new group code and, when that succeeds, tells the user the old codes no longer work. */
internal suspend fun resetGroupCode(
    controller: AppController,
    groupId: String,
) {
    // Nothing is shown on failure; the notice follows only a successful reset.
    if (controller.groups.resetCode(groupId)) {
        controller.notices.show("New group code made — old QR codes no longer work")
    }
}
