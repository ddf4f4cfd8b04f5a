/*
 * Stateless helpers: conversion between the display date form, chosen by
 * AppConfiguration.USA_DATEFORMAT, and the database form; minute counts turned into hour and clock
 * texts and back; the app version and network type; size conversion and bitmap cropping. Every
 * date method builds its pattern through getDisplayDatePattern, so formatting and parsing always
 * agree on one form.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time and hour texts, app version, network type and size helpers.
 */
public class Utils {

    /**
     * Short month names, each ending with "."; callers drop that last character.
     */
    public static String[] months = {"Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.", "Jul.",
            "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};

    /** The display date form, as used by the SimpleDateFormats of the report screens. */
    private static String getDisplayDatePattern() {
        return AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy" : "dd.MM.yyyy";
    }

    /**
     * The date in the app's display form, "dd.MM.yyyy" ("MM/dd/yyyy" with USA_DATEFORMAT), the
     * same form the report screens write with SimpleDateFormat, so getDBDateFormat reads both.
     * The form is numeric, so the language (which may be null or "") does not change it.
     */
    public static String formatDate(String lang, Date date) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe, and
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat(getDisplayDatePattern(), Locale.US).format(date);
    }

    /**
     * Turns a display date ("dd.MM.yyyy", or "MM/dd/yyyy" with USA_DATEFORMAT) into the database
     * form "yyyy-MM-dd"; a display date and time ("... HH:mm") gives "yyyy-MM-dd HH:mm". Text
     * already in the database form, or not a date, is returned as it is; null gives "".
     */
    public static String getDBDateFormat(String date) {
        if (date == null) {
            return "";
        }
        String text = date.trim();
        // A colon anywhere means a time part is expected: "05.01.2024 14:30" becomes "2024-01-05
        // 14:30", and "05.01.2024" becomes "2024-01-05".
        boolean withTime = text.indexOf(':') > -1;
        String pattern = getDisplayDatePattern() + (withTime ? " HH:mm" : "");
        SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects impossible dates such as "31.02.2024", which fall through to the
        // catch. Database text such as "2024-01-05" also fails the display pattern and is returned
        // as it came.
        in.setLenient(false);
        try {
            Date d = in.parse(text);
            String out = withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
            return new SimpleDateFormat(out, Locale.US).format(d);
        } catch (ParseException e) {
            // The untrimmed input is returned, not the trimmed text.
            return date;
        }
    }

    /**
     * Epoch milliseconds as a display date and time, "dd.MM.yyyy HH:mm" ("MM/dd/yyyy HH:mm" with
     * USA_DATEFORMAT).
     */
    public static String getDateByLong(long time) {
        return new SimpleDateFormat(getDisplayDatePattern() + " HH:mm", Locale.US)
                .format(new Date(time));
    }

    /**
     * Minutes as decimal hours: 480 gives "8", 450 gives "7.5", 470 gives "7.83".
     */
    public static String getHoursString(int minutes) {
        // The division keeps two decimals, rounding half up: 470 / 60 = 7.8333 gives 7.83, and 1
        // gives 0.02. stripTrailingZeros then turns 8.00 into 8 and 7.50 into 7.5.
        BigDecimal hours = BigDecimal.valueOf(minutes)
                .divide(BigDecimal.valueOf(60), 2, BigDecimal.ROUND_HALF_UP);
        // A zero result of any scale is answered as a plain "0" without going through
        // stripTrailingZeros.
        if (hours.signum() == 0) {
            return "0";
        }
        return hours.stripTrailingZeros().toPlainString();
    }

    /**
     * A duration in minutes as hours and minutes: 450 gives "7h 30m", 0 gives "0h 0m".
     */
    public static String getHoursAndMinutesString(int minutes) {
        // The sign is taken off first because Java's / and % keep it: -90 would otherwise give
        // "-1h -30m" instead of "-1h 30m".
        String sign = minutes < 0 ? "-" : "";
        int abs = Math.abs(minutes);
        return sign + (abs / 60) + "h " + (abs % 60) + "m";
    }

    /**
     * Minutes since midnight as a clock time "HH:MM": 480 gives "08:00". Null gives "00:00".
     */
    public static String getHoursAndMinutesStringClock(Integer minutes) {
        int m = minutes == null ? 0 : minutes;
        // The value does not wrap at midnight, so 1500 gives "25:00".
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /**
     * A clock time "HH:MM" as minutes since midnight: "08:30" gives 510. Text that is not a clock
     * time gives 0.
     */
    public static int reverseHoursAndMinutesStringClock(String clock) {
        if (clock == null) {
            return 0;
        }
        // Anything without exactly one colon, such as "08:30:00" or "830", gives 0. Minutes are
        // not range-checked, so "1:90" gives 150.
        String[] parts = clock.trim().split(":");
        if (parts.length != 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the field is empty or only blanks.
     */
    public static boolean badReportField(EditText editText) {
        // trim drops every char up to space, so a field holding only tabs or line breaks also
        // counts as bad.
        return editText.getText() == null || editText.getText().toString().trim().length() == 0;
    }

    /**
     * The versionCode of the installed app, or 0 if it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionInt(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is deprecated on newer platforms in favour of a long version code, hence
            // the suppression; the int is returned as it is.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The versionName of the installed app, or "" if it cannot be read.
     */
    public static String getAppVersionString(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the manifest sets none.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True when the active network is Wi-Fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that is read as no Wi-Fi.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as not available.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Pixels to dp.
     */
    public static float dpFromPx(Context context, float px) {
        // With density 2, 100 px gives 50 dp, and pxFromDp turns 50 dp back into 100 px.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Dp to pixels.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scales the bitmap to cover newWidth x newHeight and crops the overflow evenly from both
     * sides, like ImageView's CENTER_CROP.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        // The target height comes before the width in the parameters.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // The larger scale makes the picture cover both sides. For 200x100 into 100x100, xScale is
        // 0.5 and yScale is 1, so scale is 1 and the scaled picture stays 200x100.
        float scale = Math.max(xScale, yScale);

        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        // Centring gives left -50 and top 0 in that example, so 50 px fall off each side of the
        // 100x100 target.
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // getConfig returns null for formats it cannot name, and createBitmap needs a config, so
        // ARGB_8888 is used then.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, config);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }
}
