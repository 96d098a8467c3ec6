/*
 * Pauses background music while an ad is shown and resumes it when the ad is dismissed, in both
 * cases only when the music setting is on.
 */
package com.cytaren.poly.activity;

import com.cytaren.poly.gesture.MusicPlayer;
import com.cytaren.poly.util.AppSettings;

public class BaseActivity extends AdActivity {

    @Override
    protected void onAdShown() {
        if (AppSettings.INSTANCE.getMusicOn()) {
            MusicPlayer.MusicCompanion.pauseMusic();
        }
    }

    @Override
    protected void onAdDismissed() {
        if (AppSettings.INSTANCE.getMusicOn()) {
            MusicPlayer.MusicCompanion.resumeMusic();
        }
    }
}
