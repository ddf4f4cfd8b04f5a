/*
 * Gives key-value access to one private Android SharedPreferences file, "hseq" unless another name
 * is passed. A single Editor is created in the constructor. The put methods and remove only stage
 * changes on it; those changes persist once commit or apply runs, and removeAll commits by itself.
 * Getters read the stored preferences directly and turn read errors into "", 0 or false. The
 * static strings are the stored key names; per-record keys such as DATE get a numeric index
 * appended.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

public class SharedPreferencesHelper {

    /**
     * Not final; the one-argument constructor reads it at call time. Every key value here is the
     * literal string on disk, so changing one leaves data saved under the old key unreachable.
     */
    public static String DEFAULT_PREFERENCE_NAME = "hseq";
    public static String DATE = "date";
    public static String LANGUAGE = "lanuage";
    public static String LOCATION = "location";
    public static String DEPARTMENT = "department";
    public static String TYPE_OF_INCIDENT = "typeOfIncident";
    public static String PROJECT_NAME = "projectName";
    public static String DESC = "desc";
    /**
     * removeAll clears only PIC_PATH1 to PIC_PATH3 for an index; PIC_PATH4 to PIC_PATH8 are left
     * in place.
     */
    public static String PIC_PATH1 = "picPath1";
    public static String PIC_PATH2 = "picPath2";
    public static String PIC_PATH3 = "picPath3";
    public static String PIC_PATH4 = "picPath4";
    public static String PIC_PATH5 = "picPath5";
    public static String PIC_PATH6 = "picPath6";
    public static String PIC_PATH7 = "picPath7";
    public static String PIC_PATH8 = "picPath8";
    public static String EMAIL = "email";
    public static String PHONE_LOCALE = "locale";
    public static String CONTACT_NAME = "contactName";
    public static String DOIT = "doit";
    public static String PREFERENCE_RECEIVER = "PREFERENCE_RECEIVER";
    public static String PREFERENCE_RECEIVER_IA = "PREFERENCE_RECEIVER_IA";
    public static String TAB_QUICKREPORTS = "tab_quickreports";
    public static String TAB_CHECK = "tab_check";
    public static String TAB_INFO = "tab_broadcasting";
    public static String TAB_DOC = "tab_document";
    public static String TAB_SHA = "tab_sha";
    public static String TAB_SJA = "tab_sja";
    public static String TAB_TIMESHEETS = "tab_timesheets";
    public static String TAB_IA = "tab_ia";
    public static String TAB_CD = "tab_cd";
    public static String TAB_NEW_IA = "tab_new_ia";
    /**
     * Shares the settingN key space with the SETTING fields; "setting61" and "setting6" are
     * distinct keys.
     */
    public static String PREFERENCE_YOUR_EMAIL = "setting61";

    public static String CHECK_CONNECTED_DROPDOWN_ID = "CHECK_CONNECTED_DROPDOWN_ID";
    public static String APP_USERNAME = "APP_USERNAME";
    /** The password's MD5, as the login request sends it; the password itself is not kept. */
    public static String APP_PASSWORD = "APP_PASSWORD";
    /**
     * SETTING1 and SETTING2 are the two values both setup checks test.
     */
    public static String SETTING1 = "setting1";
    public static String SETTING2 = "setting2";
    public static String SETTING3 = "setting3";
    public static String SETTING4 = "setting4";
    public static String SETTING5 = "setting5";
    public static String SETTING6 = "setting6";
    public static String SETTING7 = "setting7";
    public static String SETTING8 = "setting8";
    public static String SETTING9_INDEX = "setting9_index";
    public static String SETTING9 = "setting9";
    public static String SETTING10 = "setting10";
    public static String SETTING11 = "setting11";
    public static String SETTING12 = "setting12";
    public static String SETTING13 = "setting13";
    public static String SETTING_EMAIL = "setting14";
    public static String IA_EDITOR_VERSION = "IA_EDITOR_VERSION";
    public static String SETTING_SCHEDULE_SET = "setting_schedule_set";
    public static String SETTING_LOCATION1 = "setting_locaion1";
    public static String SETTING_LOCATION1_STRING = "setting_locaion1_str";
    public static String SETTING_LOCATION2 = "setting_locaion2";
    public static String SETTING_LOCATION2_STRING = "setting_locaion2_str";
    public static String SETTING_LOCATION3 = "setting_locaion3";
    public static String SETTING_LOCATION3_STRING = "setting_locaion3_str";

    public static String SETTING201 = "setting201";
    public static String SETTING202 = "setting202";
    public static String SETTING203 = "setting203";
    public static String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";
    /**
     * Values follow "setting_schedule_" plus two digits. The first is 0 for regular, 1 for
     * overtime50 and 2 for lunch; the second is 0 for Mon–Fri, 1 for Sat and 2 for Sun.
     */
    public static String SETTING_REGULAR_MONFRI = "setting_schedule_00";
    public static String SETTING_REGULAR_SAT = "setting_schedule_01";
    public static String SETTING_REGULAR_SUN = "setting_schedule_02";
    public static String SETTING_OVERTIME50_MONFRI = "setting_schedule_10";
    public static String SETTING_OVERTIME50_SAT = "setting_schedule_11";
    public static String SETTING_OVERTIME50_SUN = "setting_schedule_12";
    public static String SETTING_LUNCH_MONFRI = "setting_schedule_20";
    public static String SETTING_LUNCH_SAT = "setting_schedule_21";
    public static String SETTING_LUNCH_SUN = "setting_schedule_22";
    public static String USER_NAME = "USER_NAME";
    public static String SETTING_DOCUMENTLIST = "SETTING_DOCUMENTLIST";
    public static String SETTING_CHECKLIST = "SETTING_CHECKLIST";
    public static String CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN = "checksub_helpdialog_nevershowagain";
    public static String QR_HELPDIALOG_NEVERSHOWAGAIN = "QR_HELPDIALOG_NEVERSHOWAGAIN";
    public static String CHECK_HELPDIALOG_NEVERSHOWAGAIN = "check_helpdialog_nevershowagain";
    public static String IA_VERSION_NEVERSHOWAGAIN = "ia_version_nevershowagain";
    public static String IA_HELPDIALOG_NEVERSHOWAGAIN = "ia_helpdialog_nevershowagain";
    public static String SETTING_COUNTRY = "settingCountry";
    public static String SETTING_COUNTRY_INT = "settingCountryInt";
    public static String SETTING_LOGO = "settingLogo";
    public static String CD_LINK = "CD_LINK";
    public static String CD_LINK2 = "CD_LINK2";
    public static String DATE_FORMAT = "DATE_FORMAT";
    public static String SHARE_USER = "SHARE_USER";
    public static String PLAYER_ID = "PLAYER_ID";
    public static String MODULES = "MODULES";
    public static String USER_LANGUAGES = "USER_LANGUAGES";
    public static String USER_LOGO = "USER_LOGO";
    public static String MAIN_COLOR_FROMDB = "MAIN_COLOR_FROMDB";
    public static String DEFAULT_MODULE = "DEFAULT_MODULE";
    public static String USER_SPLASH = "USER_SPLASH";
    public static String REPORT_AS_ANONYMOUS = "REPORT_AS_ANONYMOUS";
    public static String USER_APP_SEND_TYPE = "USER_APP_SEND_TYPE";
    public static String EMAILS_JSON = "EMAILS_JSON";
    public static String USER_SUBUID = "USER_SUBUID";
    public static String TIMESHEETS_LAST_RESET_TIMESTAMP = "timesheets_last_reset_timestamp";
    public static String TIMESHEETS_FREE_CREDITS = "timesheets_free_credits";
    public static String TIMESHEETS_FREE_CREDITS_SET = "timesheets_free_credits_set";
    public static String USER_ID = "USER_ID";
    public static String LOGIN = "login";
    /**
     * Set once by the constructor and never reassigned, so every call on this helper stages on the
     * same editor.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    Context context;

    public SharedPreferencesHelper(Context context) {
        this(context, DEFAULT_PREFERENCE_NAME);
    }

    /**
     * A null context throws IllegalArgumentException. MODE_PRIVATE keeps the file private to the
     * app.
     */
    public SharedPreferencesHelper(Context context, String preference_name) {
        if (context != null) {
            this.context = context;
            sp = context.getSharedPreferences(preference_name, Context.MODE_PRIVATE);
            // Because the editor is shared, changes staged by different callers on this helper are
            // all written by the next commit, apply or removeAll.
            editor = sp.edit();
        } else {
            throw new IllegalArgumentException("The context should be not null");
        }
    }

    public void putValue(String key, String value) {
        // Staged only; getValue keeps returning the old value until commit or apply.
        editor.putString(key, value);
    }

    /**
     * The boxed argument is unboxed, so null throws NullPointerException; the same holds for
     * putFloat, putBoolean and putLong.
     */
    public void putInt(String key, Integer value) {
        editor.putInt(key, value);
    }

    public void putFloat(String key, Float value) {
        editor.putFloat(key, value);
    }

    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
    }

    public void putLong(String key, Long value) {
        editor.putLong(key, value);
    }

    public boolean commit() {
        // Writes synchronously and returns whether the write succeeded. apply writes in the
        // background and reports nothing.
        return editor.commit();
    }

    public void apply() {
        editor.apply();
    }

    public void remove(String key) {
        // contains sees only stored values, so a key that was put but not yet committed is not
        // removed and its staged put still goes through.
        if (sp.contains(key)) {
            editor.remove(key);
        }
    }

    public String getValue(String key) {
        try {
            // Both a missing key and a key holding another type, whose exception is caught, yield
            // "".
            return sp.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public int getInt(String key) {
        try {
            return sp.getInt(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public long getlong(String key) {
        long returnlong = 0;
        try {
            // A missing key or a type mismatch leaves the result at 0.
            returnlong = sp.getLong(key, 0);
        } catch (Exception e) {
        }
        return returnlong;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            // A missing key returns defaultValue, but a value of another type returns false
            // regardless of defaultValue.
            return sp.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return false;
        }
    }

    public float getFloat(String key) {
        try {
            return sp.getFloat(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public Map<String, ?> getAll() {
        // Shows only stored values, not changes staged on the editor.
        return sp.getAll();
    }

    /**
     * For index 3 this removes "date3", "location3", …, "picPath13", "picPath23", "picPath33",
     * "email3", "contactName3" and "doit3", where present.
     */
    public void removeAll(int index) {
        if (sp.contains(DATE + index)) {
            editor.remove(DATE + index);
        }
        if (sp.contains(LOCATION + index)) {
            editor.remove(LOCATION + index);
        }
        if (sp.contains(DEPARTMENT + index)) {
            editor.remove(DEPARTMENT + index);
        }
        if (sp.contains(TYPE_OF_INCIDENT + index)) {
            editor.remove(TYPE_OF_INCIDENT + index);
        }
        if (sp.contains(PROJECT_NAME + index)) {
            editor.remove(PROJECT_NAME + index);
        }
        if (sp.contains(DESC + index)) {
            editor.remove(DESC + index);
        }
        if (sp.contains(PIC_PATH1 + index)) {
            editor.remove(PIC_PATH1 + index);
        }
        if (sp.contains(PIC_PATH2 + index)) {
            editor.remove(PIC_PATH2 + index);
        }
        if (sp.contains(PIC_PATH3 + index)) {
            editor.remove(PIC_PATH3 + index);
        }
        if (sp.contains(EMAIL + index)) {
            editor.remove(EMAIL + index);
        }
        if (sp.contains(CONTACT_NAME + index)) {
            editor.remove(CONTACT_NAME + index);
        }
        if (sp.contains(DOIT + index)) {
            editor.remove(DOIT + index);
        }
        // A synchronous commit, which also writes anything else staged on the shared editor.
        editor.commit();
    }

    public boolean alreadySetup() {
        String setting1 = getValue(SETTING1);
        String setting2 = getValue(SETTING2);
        // A missing key reads as "", so setup counts as done only when both values are non-blank
        // after trimming.
        if (setting1.trim().length() == 0 || setting2.trim().length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean alreadySetupCheck() {
        String setting1 = getValue(SETTING1);
        String setting2 = getValue(SETTING2);
        String setting3 = getValue(SETTING3);
        String setting201 = getValue(SETTING201);
        String setting202 = getValue(SETTING202);
        String setting203 = getValue(SETTING203);
        // Returns true exactly when SETTING1 and SETTING2 are both non-blank, the same rule as
        // alreadySetup.
        if (setting1.trim().length() == 0 || setting2.trim().length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    public byte[] getSettingLogo() {
        try {
            String logo = getValue(SETTING_LOGO);
            // The logo is stored as a Base64 string and decoded with the DEFAULT flags.
            return Base64.decode(logo, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when decoding throws, e.g. on malformed Base64; the caller receives null.
        return null;
    }
}
