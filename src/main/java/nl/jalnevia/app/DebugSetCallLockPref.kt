/*
 * Applies a debug toggle to one of three call-lock preferences asynchronously and logs it.
 */
package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.launch

fun AppController.debugSetCallLockPref(key: String, value: Boolean) {
    // Unrecognised keys change nothing but are still logged.
    scope.launch {
        when (key) {
            "enabled" -> identityRepository.setAppLockEnabled(value)
            "requireanswer" -> identityRepository.setAppLockRequiredToAnswerCalls(value)
            "showcaller" -> identityRepository.setAppLockShowCaller(value)
        }
        Log.d("JalneViaCrypto", "Debug: call lock pref $key = $value")
    }
}
