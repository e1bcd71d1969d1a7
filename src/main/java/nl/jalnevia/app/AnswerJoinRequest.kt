/*
 * Passes one address's approve or reject decision for a group straight to controller.groups.
 */
package nl.jalnevia.app

internal suspend fun answerJoinRequest(
    controller: AppController,
    groupId: String,
    address: String,
    approve: Boolean,
) {
    controller.groups.answerJoinRequest(groupId, address, approve)
}
