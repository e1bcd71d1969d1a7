package nl.jalnevia.app.transport

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Gemeinsame WebRtc bring-up. Initialisiert die Factory genau einmal pro Prozess
 * und stellt die geteilte ICE-Konfiguration bereit.
 */
object WebRtcFactory {
    /** Google-STUN servers. */
    val iceServers: List<PeerConnection.IceServer> =
        listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302").map {
            // Both entries are STUN only, with no relay server in this list.
            PeerConnection.IceServer.builder(it).createIceServer()
        }

    @Volatile
    private var factory: PeerConnectionFactory? = null

    /** Shared EGL context for the video encoder and decoder factories. */
    val eglBase: EglBase by lazy { EglBase.create() }

    /** Retained reference to the audio device module so mic/speaker can be toggled. */
    @Volatile private var audioDeviceModule: JavaAudioDeviceModule? = null

    /**
     * Synchronized so concurrent first calls cannot initialize twice; later calls return the
     * cached factory.
     */
    @Synchronized
    fun get(context: Context): PeerConnectionFactory {
        factory?.let { return it }
        // The application context keeps the process-wide factory from holding an Activity.
        val appCtx = context.applicationContext
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions(),
        )
        val adm = JavaAudioDeviceModule.builder(appCtx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        // Kept so the mute methods can reach the module; until get() has run, they do nothing.
        audioDeviceModule = adm
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, /* enableIntelVp8Encoder= */ true, /* enableH264HighProfile= */ true),
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    fun setMicrophoneMute(muted: Boolean) {
        audioDeviceModule?.setMicrophoneMute(muted)
    }

    fun setSpeakerMute(muted: Boolean) {
        audioDeviceModule?.setSpeakerMute(muted)
    }
}
