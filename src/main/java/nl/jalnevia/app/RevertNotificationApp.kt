package nl.jalnevia.app

import nl.jalnevia.app.push.PushRegistrar

/**
 * This makes the same call as switchNotificationAppTo; only the argument's role differs.
 */
fun AppController.revertNotificationApp(previous: String) {
    // Switches push registration back to the previously used app.
    PushRegistrar.switchTo(context, previous)
}
