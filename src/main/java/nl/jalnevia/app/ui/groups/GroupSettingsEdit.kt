/*
 * Immutable snapshot of edited group settings, pairing each absence and lifetime toggle with its
 * day count.
 */
package nl.jalnevia.app.ui.groups

import nl.jalnevia.app.data.db.GroupJoinMode

data class GroupSettingsEdit(
    val name: String,
    val description: String,
    val joinMode: GroupJoinMode,
    val absenceEnabled: Boolean,
    val absenceDays: Int,
    val lifetimeEnabled: Boolean,
    val lifetimeDays: Int,
)
