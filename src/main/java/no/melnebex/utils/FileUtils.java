/*
 * Hands files to other apps as FileProvider content uris and starts the camera so it saves a
 * picture into one of them. startActionCapture gets its uri from getUriForFile, and getFileDir
 * names the folder callers use for the camera's files.
 */
package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * File sharing through the app's FileProvider, and camera capture.
 */
public class FileUtils {

    /**
     * A content:// uri for the file from the FileProvider "<package>.fileprovider"
     * (res/xml/file_paths.xml lists the folders it may share).
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority must match the provider declared in the manifest, and FileProvider throws
        // IllegalArgumentException for a file outside the folders it is set up to share.
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The folder the camera writes its temporary pictures to.
     */
    public static String getFileDir(Context context) {
        return CommonUtil.getFilesPath(context);
    }

    /**
     * Starts the camera app for a result, writing the picture to the file.
     */
    public static void startActionCapture(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        // Without these grants the camera app could not write through the content uri; the outcome
        // comes back to the activity's onActivityResult under requestCode.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
