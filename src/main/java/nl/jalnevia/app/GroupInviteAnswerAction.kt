/*
 * Sends the group id, inviter and accept choice to the controller's groups object, suspending
 * until it answers the invite.
 */
package nl.jalnevia.app

class GroupInviteAnswerAction(
    private val controller: AppController,
    private val groupId: String,
    private val inviter: String,
    private val accept: Boolean,
) {
    suspend operator fun invoke() {
        controller.groups.answerInvite(groupId, inviter, accept)
    }
}
