/*
 * Opens the image file at the stored path in an external viewer, exposing the file through a
 * FileProvider content URI typed as PNG.
 */
package com.cytaren.poly.activity;

import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.ant.droid.polyart3d.R;

import java.io.File;

@SuppressWarnings({"WeakerAccess"})
final class ShareImageClickListener implements View.OnClickListener {

    final PolyActivity activity;

    final String path;

    ShareImageClickListener(final PolyActivity owner, final String imgPath) {
        this.activity = owner;
        this.path = imgPath;
    }

    @Override
    public final void onClick(final View button) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        final String authorities = activity.getResources().getString(R.string.authorities);
        final File file = new File(path);
        // getUriForFile throws IllegalArgumentException unless the authority matches a provider
        // declared for this app and the file lies under that provider's configured paths.
        intent.setDataAndType(FileProvider.getUriForFile(activity, authorities, file), "image/png");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gives the receiving app temporary read access to the content URI; without it the viewer
        // cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
