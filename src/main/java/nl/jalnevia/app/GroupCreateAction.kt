/*
 * Creates a group through the controller's groups object, then opens that group's info screen.
 */
package nl.jalnevia.app

import androidx.navigation.NavHostController
import nl.jalnevia.app.data.db.GroupJoinMode

class GroupCreateAction(
    private val controller: AppController,
    private val name: String,
    private val description: String,
    private val mode: GroupJoinMode,
    private val navController: NavHostController,
) {
    suspend operator fun invoke() {
        val gid = controller.groups.createGroup(name, description, mode)
        // This navigation runs only after createGroup returns, so the route carries the id it
        // produced.
        navController.navigate("group_info/$gid")
    }
}
