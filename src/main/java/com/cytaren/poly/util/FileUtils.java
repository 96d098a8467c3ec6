/*
 * Static helpers that copy an asset or a file byte by byte through a 1 KB buffer, save a bitmap as
 * PNG, and can broadcast a media-scan request for a copied file. copyAssetToFilesDir builds a path
 * under the app's files directory and hands off to copyAssetToFile, while copyFileAndScan runs
 * copyFile before the optional broadcast. I/O errors are printed and swallowed, so the
 * path-returning methods still return the target path when the copy failed.
 */
package com.cytaren.poly.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String copyAssetToFilesDir(Context context, String assetName, String dirPath) {
        // assetName serves both as the asset to open and as the file name, e.g. dirPath "models"
        // and assetName "a.obj" give <filesDir>/models/a.obj.
        String targetPath = context.getFilesDir().getAbsolutePath() + File.separator + dirPath + File.separator + assetName;
        File targetFile = new File(targetPath);
        return copyAssetToFile(context, assetName, targetFile);
    }

    public static String copyAssetToFile(Context context, String assetName, File targetFile) {
        // Missing parent directories are created first so the FileOutputStream below can open the
        // target; the mkdirs result is not checked.
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists())
            parentFile.mkdirs();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getAssets().open(assetName);
            fileOutputStream = new FileOutputStream(targetFile);
            int length;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, and only the length bytes filled by the last read
            // are written, since the final chunk may be shorter than 1024.
            while ((length = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, length);
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output be closed.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
            }
        }
        // The path is returned even if opening or copying threw, so callers cannot tell success
        // from this value.
        return targetFile.getAbsolutePath();
    }

    public static String copyFileAndScan(Context context, String originPath, String targetPath, boolean scan) {
        copyFile(originPath, targetPath);
        if (scan) {
            // The scan request is sent after copyFile returns, whether or not the copy succeeded,
            // so the media scanner picks up the file at targetPath.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(targetPath));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
        return targetPath;
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        if (file == null)
            return;
        // Any existing file is removed before a new one is written in its place.
        if (file.exists())
            file.delete();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyFile(String originPath, String targetPath) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(originPath));
            fileOutputStream = new FileOutputStream(new File(targetPath));
            int length;
            byte[] buf = new byte[1024];
            while ((length = fileInputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, length);
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
            }
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
