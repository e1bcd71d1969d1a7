/*
 * Groups auto-lock, timeout and lock-on-leave into one Triple in the order AppLockSettingsBuilder
 * destructures it.
 */
package nl.jalnevia.app

class SettingsTripleCombiner {
    suspend operator fun invoke(
        autoLock: Boolean,
        timeout: Int,
        lockOnLeave: Boolean,
    ): Triple<Boolean, Int, Boolean> = Triple(autoLock, timeout, lockOnLeave)
}
