package com.obvero.music

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent
import com.obvero.channel.NotificationMethodChannel
import kotlin.math.roundToInt

/**
 * Controls the player that owns the newest active media session (seen through the notification
 * listener's permission) and the music stream volume. Track changes are pushed to Dart as
 * music_event. With no active session, the transport commands go out as media key events.
 */
class CreekMediaControllerUtils private constructor() {
    companion object {
        private val instance = CreekMediaControllerUtils()

        @JvmStatic
        fun getInstance() = instance
    }

    private var context: Context? = null
    private var audioManager: AudioManager? = null
    private var sessionManager: MediaSessionManager? = null
    private var controller: MediaController? = null

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = sendMusicInfo()
        override fun onPlaybackStateChanged(state: PlaybackState?) = sendMusicInfo()
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { setController(it?.firstOrNull()) }

    fun initMediaSessionManager(context: Context, audioManager: AudioManager, listenerClassName: String) {
        this.context = context.applicationContext
        this.audioManager = audioManager
        sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val listener = ComponentName(context, listenerClassName)
        manager.addOnActiveSessionsChangedListener(sessionsListener, listener)
        sessionManager = manager
        setController(manager.getActiveSessions(listener).firstOrNull())
    }

    private fun setController(newController: MediaController?) {
        controller?.unregisterCallback(controllerCallback)
        controller = newController
        newController?.registerCallback(controllerCallback)
        sendMusicInfo()
    }

    private fun sendMusicInfo() {
        getMusicInfoToMap()?.let { NotificationMethodChannel.sendMusicEvent(it, context) }
    }

    /** True while no media session is known. */
    fun getActivityMediaSessionManagerState(): Boolean = controller == null

    fun startPlayMusic() = controller?.transportControls?.play() ?: sendKey(KeyEvent.KEYCODE_MEDIA_PLAY)

    fun pauseMusic() = controller?.transportControls?.pause() ?: sendKey(KeyEvent.KEYCODE_MEDIA_PAUSE)

    fun previousSong() = controller?.transportControls?.skipToPrevious() ?: sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)

    fun nextSong() = controller?.transportControls?.skipToNext() ?: sendKey(KeyEvent.KEYCODE_MEDIA_NEXT)

    private fun sendKey(keyCode: Int) {
        val audio = audioManager ?: return
        val now = SystemClock.uptimeMillis()
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    fun raiseVolume() {
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
    }

    fun lowerVolume() {
        audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
    }

    fun getVolume(): Int = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0

    fun getMaxVolume(): Int = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0

    /** Sets the music volume to a fraction (0.0 to 1.0) of its maximum. */
    fun setVolume(volume: Double): Boolean {
        val audio = audioManager ?: return false
        val index = (volume.coerceIn(0.0, 1.0) * getMaxVolume()).roundToInt()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == index
    }

    /** The current track and player state, or null when no session reports metadata. */
    fun getMusicInfoToMap(): HashMap<String, Any>? {
        val current = controller ?: return null
        val metadata = current.metadata ?: return null
        return hashMapOf(
            "packageName" to current.packageName,
            "title" to (metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""),
            "artist" to (metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""),
            "album" to (metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""),
            "duration" to metadata.getLong(MediaMetadata.METADATA_KEY_DURATION),
            "isPlaying" to (current.playbackState?.state == PlaybackState.STATE_PLAYING),
            "volume" to getVolume(),
            "maxVolume" to getMaxVolume(),
        )
    }
}
