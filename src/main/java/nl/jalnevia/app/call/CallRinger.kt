/*
 * Holds at most one looping ringtone and one repeating vibration. start and stop both work through
 * the same two fields, so stop can be called when nothing is playing.
 */
package nl.jalnevia.app.call

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Plays the phone's ringtone and vibrates for incoming calls, via the system
 * Ringtone + Vibrator, honouring Do Not Disturb and the ringer mode. [start]
 * stops any previous ring first.
 */
class CallRinger(private val context: Context) {
    private var ringtone: Ringtone? = null
    private var vibrating = false

    fun start() {
        stop()
        val am = context.getSystemService(AudioManager::class.java)
        val dnd = context.getSystemService(NotificationManager::class.java)
        // Interruption filters above ALL (priority, alarms or none) count as Do Not Disturb.
        // UNKNOWN does not.
        val silenced = dnd.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
        if (silenced || am.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        // In vibrate mode the phone only vibrates. In normal mode it vibrates and also rings
        // below.
        if (am.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            vibrate(); return
        }
        vibrate()
        // If no default ringtone is set, the phone keeps vibrating and ringtone stays null.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) ?: return
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            isLooping = true
            play()
        }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
        // The flag ensures the vibrator is cancelled only after this class has started it.
        if (vibrating) {
            vibrator().cancel()
            vibrating = false
        }
    }

    private fun vibrate() {
        // The pattern waits 0 ms, vibrates 800 ms, then pauses 800 ms. Repeat index 0 loops it
        // until cancel.
        val pattern = longArrayOf(0, 800, 800)
        vibrator().vibrate(VibrationEffect.createWaveform(pattern, 0))
        vibrating = true
    }

    private fun vibrator(): Vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
}
