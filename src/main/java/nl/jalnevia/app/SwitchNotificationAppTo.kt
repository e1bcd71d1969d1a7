/*
 * Switches push registration to the target app using the controller's context.
 */
package nl.jalnevia.app

import nl.jalnevia.app.push.PushRegistrar

fun AppController.switchNotificationAppTo(target: String) {
    PushRegistrar.switchTo(context, target)
}
