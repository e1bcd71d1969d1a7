package nl.jalnevia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf

/**
 * Allows what [request] (the permission request [activity] started) asks for, and answers it once through the
 * activity's result, as the system's dialog does (which also ends the activity's request in progress). Gives the names.
 */
fun allowRequestedPermissions(activity: Activity, request: Intent): Array<out String> {
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
    shadowOf(activity.applicationContext as Application).grantPermissions(*names)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
    return names
}
