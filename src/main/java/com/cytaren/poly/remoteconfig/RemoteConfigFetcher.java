/*
 * A Runnable that loads the defaults from the remote_config_defaults XML resource into Firebase
 * Remote Config, then starts a fetch and attaches a RemoteConfigListener that runs when the fetch
 * completes.
 */
package com.cytaren.poly.remoteconfig;

import com.ant.droid.polyart3d.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

final class RemoteConfigFetcher implements Runnable {

    public static final RemoteConfigFetcher instance = new RemoteConfigFetcher();

    @Override
    public final void run() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.remote_config_defaults);
        // This is the cache expiration in seconds, so values fetched within the last 60 seconds
        // are reused.
        long time = 60L;
        final Task task = config.fetch(time);
        task.addOnCompleteListener(new RemoteConfigListener(config));
    }
}
