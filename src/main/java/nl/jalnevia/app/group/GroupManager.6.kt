package nl.jalnevia.app.group

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.db.GroupEntity

class GroupManager internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val lock: Mutex
) {
    /** Applies [change] to the settings of a group we administer and fans the
     *  result out. Name and description are trimmed and capped. Returns false
     *  when the group isn't ours to administer or has no state. */
    suspend fun updateSettings(groupId: String, change: (GroupSettings) -> GroupSettings): Boolean = lock.withLock {
        val group: GroupEntity = adminGroup(groupId) ?: return@withLock false
        val state = loadState(groupId) ?: return@withLock false
        val settings = change(state.settings).let {
            // Trimming before capping makes the limits count only kept text, so a 70-character
            // name keeps its first 60.
            it.copy(name = it.name.trim().take(60), description = it.description.trim().take(500))
        }
        // Unchanged after trimming still counts as success, but nothing is fanned out. A name that
        // differs only in outer spaces sends no event.
        if (settings == state.settings) return@withLock true
        fanOut(groupId, author(group, GroupEvent.Body.Settings(state.adminEpoch, settings), false))
        true
    }

    /** Replaces the group's code with a fresh id. */
    suspend fun resetCode(groupId: String): Boolean =
        updateSettings(groupId) { it.copy(code = newId()) }

    /** Sends a new group picture; a null or unshrinkable one goes out as empty. */
    suspend fun setPicture(groupId: String, jpeg: ByteArray?): Unit = lock.withLock {
        val group = adminGroup(groupId) ?: return@withLock
        val state = loadState(groupId) ?: return@withLock
        // Shrinking on Dispatchers.Default still holds the lock, so other group edits wait for it.
        val shrunk = jpeg?.let { withContext(Dispatchers.Default) { shrink(it) } } ?: ByteArray(0)
        fanOut(groupId, author(group, GroupEvent.Body.Picture(state.adminEpoch, shrunk), false))
    }
}
