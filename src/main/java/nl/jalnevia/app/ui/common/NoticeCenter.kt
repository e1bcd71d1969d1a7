package nl.jalnevia.app.ui.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Short status notices for the user. Anything may call [show]; the root screen shows [current]
 * and calls [dismiss]. With a scope, a notice also clears itself after [NOTICE_MILLIS].
 */
class NoticeCenter(private val scope: CoroutineScope? = null) {
    private val _current = MutableStateFlow<String?>(null)
    val current: StateFlow<String?> = _current.asStateFlow()
    private var clearJob: Job? = null

    fun show(message: String) {
        _current.value = message
        clearJob?.cancel()
        clearJob = scope?.launch {
            delay(NOTICE_MILLIS)
            _current.compareAndSet(message, null)
        }
    }

    fun dismiss() {
        _current.value = null
    }

    private companion object {
        const val NOTICE_MILLIS = 4_000L
    }
}
