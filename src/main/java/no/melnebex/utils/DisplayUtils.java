/*
 * Picture decoding works in two steps that share the static maxSide. getSampleSize picks a
 * power-of-two subsampling so the decoder never builds a full-size bitmap. scaleAndRotate then
 * scales the result down to exactly maxSide and turns it by the EXIF rotation. init must run
 * before decoding for maxSide to follow the screen; otherwise 1280 is used. All state is static,
 * so the singleton from getInstance only gives access to the instance methods.
 */
package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;

/**
 * Status bar colour, and decoding of camera and gallery pictures at a size fit for the screen.
 */
public class DisplayUtils {

    /** Longest side of a decoded picture until init() has read the screen size. */
    private static final int DEFAULT_MAX_SIDE = 1280;

    private static DisplayUtils instance;

    private static int maxSide = DEFAULT_MAX_SIDE;

    public static synchronized DisplayUtils getInstance() {
        if (instance == null) {
            instance = new DisplayUtils();
        }
        return instance;
    }

    /**
     * Reads the screen size: decoded pictures are kept no larger than the screen's longer side.
     */
    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int side = Math.max(dm.widthPixels, dm.heightPixels);
        // A non-positive size keeps the previous limit.
        if (side > 0) {
            maxSide = side;
        }
    }

    /**
     * Colours the status bar with the main colour.
     */
    public static void configSystemBarTint(Activity activity) {
        Window window = activity.getWindow();
        // The flag lets the window paint the status bar background itself; without it
        // setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(AppConfiguration.getMainColor(activity)));
    }

    /**
     * The picture the camera wrote to the file, scaled down and turned upright by its EXIF
     * orientation; null when the file is missing, empty or not a picture.
     */
    public Bitmap getBitmapFromCameraFile(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image header: no pixels are allocated, and outWidth and
        // outHeight get the size. Both stay non-positive when the file is not a decodable picture.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // A failed orientation read is logged and the picture is kept as decoded.
            degrees = toDegrees(new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scaleAndRotate(bitmap, degrees);
    }

    /**
     * The picture behind a gallery uri, scaled down and turned upright by its EXIF orientation;
     * null when it cannot be read.
     */
    public Bitmap getBitmapFromGalleryUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;
            if (bitmap == null) {
                return null;
            }
            return scaleAndRotate(bitmap, getOrientationDegrees(context, uri));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private int getOrientationDegrees(Context context, Uri uri) {
        InputStream in = null;
        try {
            ExifInterface exif;
            if ("file".equals(uri.getScheme())) {
                // A file uri can be read by path. A content uri needs ExifInterface's InputStream
                // constructor, which exists from API 24, so older versions assume the picture is
                // upright.
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = context.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
            } else {
                return 0;
            }
            return toDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static int toDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and transposed orientations also map to 0: only pure rotations are
            // corrected.
            default:
                return 0;
        }
    }

    /** The power of two that brings the longer side near maxSide without going below it. */
    private static int getSampleSize(int width, int height) {
        int sample = 1;
        int longer = Math.max(width, height);
        // Doubles while halving once more would still leave the longer side at least maxSide. For
        // example, with maxSide 1920 and a 4000x3000 photo, 4000/2 = 2000 ≥ 1920 gives 2, and
        // 4000/4 = 1000 stops the loop. The decode is then about 2000x1500.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleAndRotate(Bitmap bitmap, int degrees) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Continuing the example, 2000 > 1920 gives scale 0.96 and 1920x1440, and with 90 degrees
        // the result is 1440x1920. A picture already within maxSide keeps scale 1 and is never
        // enlarged.
        float scale = longer > maxSide ? (float) maxSide / longer : 1f;
        if (scale == 1f && degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        // filter true smooths the scaled pixels instead of picking the nearest ones.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // createBitmap may hand back the source itself, and recycling it then would destroy the
        // result, so only a separate source is recycled.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
