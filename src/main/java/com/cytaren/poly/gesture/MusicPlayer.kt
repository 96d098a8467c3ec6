package com.cytaren.poly.gesture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.cytaren.poly.util.AppSettings

/**
 * Background music player, plays bg_music.mp3 on a loop
 */
class MusicPlayer private constructor(private val context: Context) {

	private var player: MediaPlayer? = null

	fun pause() {
		if (player?.isPlaying == true)
			player?.pause()
	}

	fun release() {
		player?.stop()
		player?.release()
		player = null
	}

	fun resume() {
		// false == null is false, so nothing happens before prepare creates a player.
		if (player?.isPlaying == false)
			player?.start()
	}

	/**
	 * Prepares the looping background music asynchronously and starts it once it is ready
	 */
	fun prepare() {
		// reset returns an existing player to idle so setDataSource can run again. A new
		// MediaPlayer is made only when none exists.
		if (player?.isPlaying == true)
			player!!.pause()
		player?.reset()
		if (player == null)
			player = MediaPlayer()
		// Set the background audio attributes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Set the background audio properties
			val audioAttributes = AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_MUSIC)
					.build()
			player?.setAudioAttributes(audioAttributes)
		} else
			player?.setAudioStreamType(AudioManager.STREAM_MUSIC)

		// Prepare the audio player
		try {
			// openFd works only on uncompressed assets. Any failure is printed, and the player
			// stays unprepared and silent.
			val afd = context.assets.openFd("bg_music.mp3")
			afd.use { player?.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
			player?.isLooping = true
			player?.setOnPreparedListener(MusicPreparedListener(this))
			// Playback begins in MusicPreparedListener, after prepare has already returned.
			player?.prepareAsync()
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Stops the music and drops the player without releasing it
	 */
	fun stopAndDetach() {
		player?.stop()
		player = null
	}

	companion object MusicCompanion {

		/**
		 * Holds the most recently created player. Companion calls do nothing until create runs.
		 */
		private var instance: MusicPlayer? = null

		internal fun getPlayer(musicPlayer: MusicPlayer): MediaPlayer? {
			return musicPlayer.player
		}

		private fun getInstance(): MusicPlayer? {
			return instance
		}

		private fun setInstance(player: MusicPlayer) {
			instance = player
		}

		fun create(context: Context): MusicPlayer {
			val player = MusicPlayer(context)
			setInstance(player)
			return player
		}

		/**
		 * Pauses the music if one is playing
		 */
		fun pauseMusic() {
			getInstance()?.pause()
		}

		/**
		 * Releases the music if one exists
		 */
		fun releaseMusic() {
			getInstance()?.release()
		}

		/**
		 * Starts or resumes the music if one exists
		 */
		fun resumeMusic() {
			getInstance()?.resume()
		}

		/**
		 * Prepares the music player if one exists
		 */
		fun prepareMusic() {
			getInstance()?.prepare()
		}

		fun detachMusic() {
			getInstance()?.stopAndDetach()
		}

		/**
		 * The app came to the foreground: the music resumes when it is on
		 */
		fun onAppForeground() {
			if (AppSettings.musicOn) resumeMusic()
		}

		/**
		 * The app went to the background: the music pauses when it is on
		 */
		fun onAppBackground() {
			if (AppSettings.musicOn) pauseMusic()
		}

	}
}
