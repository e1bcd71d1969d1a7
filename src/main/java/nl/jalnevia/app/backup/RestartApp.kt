package nl.jalnevia.app.backup

import android.content.Context
import android.content.Intent
import android.os.Process

/** Relaunches the app's start screen in a new task and ends this process, so all state is read afresh. */
fun restartApp(context: Context) {
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    Process.killProcess(Process.myPid())
}
