/*
 * Hides or shows one member address within a group through controller.groups.
 */
package nl.jalnevia.app

internal suspend fun setMemberHidden(
    controller: AppController,
    groupId: String,
    address: String,
    hidden: Boolean,
) {
    controller.groups.setMemberHidden(groupId, address, hidden)
}
