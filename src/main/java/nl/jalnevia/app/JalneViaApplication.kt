/*
 * Application class marked for Hilt, so dependency injection is set up at app startup.
 */
package nl.jalnevia.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class JalneViaApplication : Hilt_JalneViaApplication()
