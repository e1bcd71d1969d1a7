/*
 * Asks the controller's groups object to cancel the join for one group id.
 */
package nl.jalnevia.app

class GroupJoinCancelAction(
    private val controller: AppController,
    private val groupId: String,
) {
    suspend operator fun invoke() {
        controller.groups.cancelJoin(groupId)
    }
}
