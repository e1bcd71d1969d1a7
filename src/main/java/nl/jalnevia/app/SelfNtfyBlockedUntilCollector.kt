/*
 * Copies each emitted blocked-until value, including null, into the controller's
 * selfNtfyBlockedUntil.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector

class SelfNtfyBlockedUntilCollector(private val controller: AppController) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        controller.selfNtfyBlockedUntil = value
    }
}
