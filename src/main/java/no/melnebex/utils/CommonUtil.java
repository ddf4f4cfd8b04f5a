/*
 * Small static helpers with no shared state. The three path methods all hang off
 * Context.getFilesDir(), so the folders are private to the app and need no storage permission.
 * getFilesPath and getBaseImagesPath create the .hseq folder on demand.
 */
package no.melnebex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Paths, connectivity, dialogs and small I/O helpers.
 *
 * Paths: the camera path is the app's files dir, and the files path is its ".hseq" folder.
 * The code relies on that: saved quick report pictures are written to
 * getDefaultCaremaPath() + ".hseq/" and read back from getFilesPath() and getBaseImagesPath(),
 * and signatures written by SignActivity to getFilesPath() are read by the SJA sync from
 * getDefaultCaremaPath() + ".hseq/".
 */
public class CommonUtil {

    private static final String HSEQ_FOLDER = ".hseq";

    /**
     * The folder for the app's reports, signatures and pictures, ending with "/"; it is created
     * when missing. For example "/data/data/<package>/files/.hseq/".
     */
    public static String getFilesPath(Context context) {
        File dir = new File(context.getFilesDir(), HSEQ_FOLDER);
        // mkdirs runs only when the folder is missing, so repeated calls do no extra work.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The app's files dir, ending with "/": the camera working files go here and the saved
     * pictures into its ".hseq" folder (which is getFilesPath()).
     */
    public static String getDefaultCaremaPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Where the saved quick report pictures are, ending with "/".
     */
    public static String getBaseImagesPath(Context context) {
        // Delegates, so it also creates the folder when missing and always equals getFilesPath.
        return getFilesPath(context);
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo is null with no default network; isConnected then also rules out a
        // network that is still connecting.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A progress dialog with a spinner and the message; the caller shows and dismisses it.
     */
    @SuppressWarnings("deprecation")
    public static AlertDialog loadProgressDialog(Context context, String msg) {
        // ProgressDialog extends AlertDialog, so it fits the return type; a message
        // StringUtils.isEmpty rejects is not set.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        if (!StringUtils.isEmpty(msg)) {
            dialog.setMessage(msg);
        }
        return dialog;
    }

    /**
     * Dismisses the dialog when it is showing. Null is allowed, and any thread may call it.
     */
    public static void dismissProgressDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] inputStream2Byte(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read may return fewer bytes than the buffer holds, so only n bytes are copied each
            // round; for example a 20000-byte stream can arrive as 8192, 8192 and 3616. The
            // finally closes the stream even when a read throws.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Removes the characters not allowed in file names (\ / : * ? " < > | and control
     * characters); null gives "".
     */
    public static String filenameFilter(String str) {
        if (str == null) {
            return "";
        }
        // Inside the character class, \\\\ matches one backslash and \\p{Cntrl} the ASCII control
        // characters. For example "a/b:c?.pdf" becomes "abc.pdf", while dots and spaces are kept.
        return str.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }

    /**
     * A short toast.
     */
    public static void showToast(Context context, String msg) {
        // Toast.show needs a thread with a Looper, normally the UI thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
