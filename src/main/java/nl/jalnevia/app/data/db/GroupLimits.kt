@file:JvmName("GroupEntitiesKt")

package nl.jalnevia.app.data.db

/** Maximum number of members in a group. */
const val GROUP_MAX_MEMBERS = 100

/** Default absence period, in days, for members of a group. */
const val DEFAULT_GROUP_ABSENCE_DAYS = 30
