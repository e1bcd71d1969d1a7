/*
 * Invites the addresses to one group, then shows a notice: one address gives "Invitation sent",
 * three give "3 invitations sent".
 */
package nl.jalnevia.app

internal suspend fun inviteToGroup(controller: AppController, groupId: String, addresses: List<String>) {
    controller.groups.invite(groupId, addresses)
    controller.notices.show(
        if (addresses.size == 1) "Invitation sent"
        else "${addresses.size} invitations sent",
    )
}
