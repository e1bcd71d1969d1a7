/*
 * Sets the controller's superseded flag to true for any non-null emitted value and to false for
 * null.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector

class SupersededCollector(private val controller: AppController) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        controller.superseded = value != null
    }
}
