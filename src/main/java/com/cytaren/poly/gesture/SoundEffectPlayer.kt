package com.cytaren.poly.gesture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.provider.Settings
import com.ant.droid.polyart3d.R
import com.cytaren.poly.util.AppSettings
import kotlin.math.min

/**
 * Enables the ability to play raw resources
 * To use this player, create an instance through the companion, then use the companion functions
 *
 * @see R.raw.click
 *
 * @see R.raw.done
 */
class SoundEffectPlayer private constructor(private val context: Context) {

	/** The sound pool to load the sound effects into  */
	private val pool: SoundPool

	/** The audio manager for the context  */
	private val audioManager: AudioManager

	/** Whether sound effects were enabled before we disabled them  */
	private var soundEffectsEnabled: Boolean = false

	init {
		// Start the soundpool with the right attributes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val audioAttributes = AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_SYSTEM)
					.build()
			pool = SoundPool.Builder()
					.setMaxStreams(2)
					.setAudioAttributes(audioAttributes)
					.build()
		} else {
			// Same two-stream limit as the builder branch.
			pool = SoundPool(2, AudioManager.STREAM_SYSTEM, 5)
		}

		// Get audio manager
		audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

		// Load Sound effects
		doneSoundId = pool.load(context, R.raw.done, 1)
		// The IDs live in the companion, so each new instance overwrites them. Loading is
		// asynchronous, so playing too early may be silent.
		clickSoundId = pool.load(context, R.raw.click, 1)
	}

	/**
	 * Plays a sound resource onto the pool<br></br>
	 */
	fun playSound(id: Int) {
		// Get the current volume
		val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
		// Volume follows the music stream, doubled and capped at 1, so half volume or more plays
		// at full. Example: 5/15 gives 0.67.
		val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
		val vol = min(currentVolume / maxVolume * 2, 1f)
		pool.play(id, vol, vol, 0, 0, 1.0f)
	}

	/**
	 * Turns off the system sound effects on older devices, remembering whether they were enabled
	 */
	fun disableSoundEffects() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				// The prior state is recorded so enableSoundEffects restores only what was on. A
				// missing setting keeps the previous value.
				soundEffectsEnabled = Settings.System.getInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED) == 1
			} catch (e: Settings.SettingNotFoundException) {
				e.printStackTrace()
			}

			if (soundEffectsEnabled) {
				// Writing Settings.System needs the WRITE_SETTINGS permission.
				Settings.System.putInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 0)
				audioManager.unloadSoundEffects()
			}
		}
	}

	/**
	 * Releases the sound pool
	 */
	fun release() {
		pool.release()
	}

	/**
	 * Re-enables the system sound effects if they were disabled by this player
	 */
	fun enableSoundEffects() {
		// Restores only when this player turned the effects off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && soundEffectsEnabled) {
			Settings.System.putInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1)
			audioManager.loadSoundEffects()
		}
	}

	companion object SoundEffectCompanion {
		/**
		 * Zero until an instance is created.
		 */
		private var clickSoundId: Int = 0
		private var doneSoundId: Int = 0

		private var instance: SoundEffectPlayer? = null

		fun getClickSoundId(): Int {
			return SoundEffectPlayer.clickSoundId
		}

		fun getDoneSoundId(): Int {
			return SoundEffectPlayer.doneSoundId
		}

		private fun getInstance(): SoundEffectPlayer? {
			return instance
		}

		private fun setInstance(play: SoundEffectPlayer?) {
			instance = play
		}

		fun create(context: Context): SoundEffectPlayer {
			val player = SoundEffectPlayer(context)
			setInstance(player)
			return player
		}

		/**
		 * If the current instance exists and sound is on, plays a sound stored in the sound pool
		 *
		 * @param id the valid ID of the sound
		 *
		 * @see R.raw.click
		 *
		 * @see R.raw.done
		 */
		fun playSound(id: Int) {
			// The sound setting is read on every call.
			if(AppSettings.soundOn)
				getInstance()?.playSound(id)
		}

		/**
		 * Disables the sound effects for the current instance
		 */
		fun disableSoundEffects() {
			getInstance()?.disableSoundEffects()
		}

		/**
		 * Enables the sound effects again for the current instance
		 */
		fun enableSoundEffects() {
			getInstance()?.enableSoundEffects()
		}

		/**
		 * The app came to the foreground: system click sounds are turned off
		 */
		fun onAppForeground() = disableSoundEffects()

		/**
		 * The app went to the background: system click sounds are turned on again
		 */
		fun onAppBackground() = enableSoundEffects()

		/**
		 * Releases the sound pool and sets the instance to null
		 */
		fun release() {
			getInstance()?.release()
			// With no instance, later companion calls do nothing.
			setInstance(null)
		}
	}
}
