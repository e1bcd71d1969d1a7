package nl.jalnevia.app.data

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory app-lock session.
 *
 * Only the boolean "is the app currently unlocked?" lives here, so it starts
 * over whenever the process is recreated. Settings (toggle, timeout,
 * hide-caller) are cached here for synchronous reads.
 */
object AppLockSession {
    data class Settings(
        val enabled: Boolean,
        /** 0 = "lock immediately when backgrounded". */
        val timeoutMinutes: Int,
        val requiredToAnswerCalls: Boolean,
        val showCaller: Boolean,
        val credentialType: SecretType?,
        val biometricsEnabled: Boolean,
    )

    data class State(
        val unlocked: Boolean = false,
        val settings: Settings? = null,
    ) {
        val locked: Boolean get() = settings?.let { it.enabled && !unlocked } ?: false
        /**
         * With no settings cached yet the caller is hidden, while locked and answerNeedsUnlock
         * stay false.
         */
        val callerHidden: Boolean get() = settings?.let { locked && !it.showCaller } ?: true
        val answerNeedsUnlock: Boolean get() = settings?.let { locked && it.requiredToAnswerCalls } ?: false
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    @Volatile private var backgroundedAtMillis: Long? = null
    private var installed = false

    /**
     * Install lifecycle hooks.
     * Idempotent — safe to call more than once.
     */
    fun install() {
        // A repeat call returns here, so only one observer is added.
        if (installed) return
        installed = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                backgroundedAtMillis = System.currentTimeMillis()
            }

            override fun onStart(owner: LifecycleOwner) {
                // A start with no earlier stop, such as the first launch, leaves the state as it
                // is.
                val lastHidden = backgroundedAtMillis ?: return
                _state.update { current ->
                    val s = current.settings ?: return@update current
                    // Fractional minutes, so 90 s away gives 1.5 and meets a 1-minute timeout.
                    val elapsedMin = (System.currentTimeMillis() - lastHidden) / 60_000f
                    // A timeout of zero or less relocks on every return to the foreground, however
                    // short the absence.
                    if (s.enabled && (s.timeoutMinutes <= 0 || elapsedMin >= s.timeoutMinutes)) {
                        current.copy(unlocked = false)
                    } else {
                        current
                    }
                }
            }
        })
    }

    /** Replace cached settings. Disabling the lock marks the session unlocked. */
    fun applySettings(settings: Settings) {
        // Re-enabling keeps an earlier unlocked flag, so the lock only engages after the next
        // background timeout or debugLock.
        _state.update { it.copy(settings = settings, unlocked = it.unlocked || !settings.enabled) }
    }

    fun markUnlocked() {
        _state.update { it.copy(unlocked = true) }
    }

    /** Locks the session without touching settings. */
    fun debugLock() {
        _state.update { it.copy(unlocked = false) }
    }
}
