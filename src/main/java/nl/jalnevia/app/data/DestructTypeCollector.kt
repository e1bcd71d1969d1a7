/*
 * Maps each preferences snapshot to the stored destruct type, emitting null when nothing is stored
 * or the stored name matches no SecretType constant.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DestructTypeCollector<T>(
    private val collector: FlowCollector<SecretType?>,
    private val repository: IdentityRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The type is stored as the constant's name, which valueOf matches exactly.
        val typeStr = (value as Preferences)[IdentityRepository.Keys.DESTRUCT_TYPE]
        // Unknown stored names map to null instead of failing
        val secretType = typeStr?.let {
            runCatching { SecretType.valueOf(it) }.getOrNull()
        }
        collector.emit(secretType)
    }
}
