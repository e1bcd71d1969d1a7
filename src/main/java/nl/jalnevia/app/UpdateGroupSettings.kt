/*
 * Copies the user's edited fields onto the group's current settings and tells the user whether
 * saving worked.
 */
package nl.jalnevia.app

import nl.jalnevia.app.ui.groups.GroupSettingsEdit

/** Applies a settings edit and surfaces the outcome as a notice. */
internal suspend fun updateGroupSettings(
    controller: AppController,
    groupId: String,
    edit: GroupSettingsEdit,
) {
    // The lambda replaces seven fields from the edit; copy keeps any other settings fields
    // unchanged.
    val saved =
        controller.groups.updateSettings(groupId) { current ->
            current.copy(
                name = edit.name,
                description = edit.description,
                joinMode = edit.joinMode,
                absenceEnabled = edit.absenceEnabled,
                absenceDays = edit.absenceDays,
                lifetimeEnabled = edit.lifetimeEnabled,
                lifetimeDays = edit.lifetimeDays,
            )
        }
    // Shows a notice on both outcomes, unlike resetGroupCode, which stays silent on failure.
    controller.notices.show(if (saved) "Group settings saved" else "Couldn't save the group settings")
}
