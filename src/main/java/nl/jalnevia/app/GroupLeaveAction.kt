/*
 * Asks the controller's groups object to leave one group id, suspending meanwhile.
 */
package nl.jalnevia.app

class GroupLeaveAction(
    private val controller: AppController,
    private val groupId: String,
) {
    suspend operator fun invoke() {
        controller.groups.leave(groupId)
    }
}
