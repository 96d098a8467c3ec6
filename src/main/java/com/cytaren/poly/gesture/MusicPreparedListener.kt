/*
 * Starts the background music as soon as asynchronous preparation completes.
 */
package com.cytaren.poly.gesture

import android.media.MediaPlayer

internal class MusicPreparedListener(private val musicPlayer: MusicPlayer) : MediaPlayer.OnPreparedListener {
	override fun onPrepared(mediaPlayer: MediaPlayer) {
		// Starts the MusicPlayer's current player rather than the callback's mediaPlayer argument.
		MusicPlayer.getPlayer(musicPlayer)!!.start()
	}
}
