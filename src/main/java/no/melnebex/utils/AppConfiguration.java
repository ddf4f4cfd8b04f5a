/*
 * Central settings for the build: compile-time constants pick the server, the customer values and
 * which modules and features exist. Two static readers take the main colour and the user id from
 * values stored at login through SharedPreferencesHelper. Because the flags are static final
 * booleans, their values are fixed at compile time and cannot be switched while running. The
 * singleton holds no state, and init does nothing.
 */
package no.melnebex.utils;

import android.content.Context;

/**
 * The build's settings (server, customer, enabled modules) and the values read from the
 * stored login: main colour and user id.
 */
public class AppConfiguration {

    /**
     * Root of the HSEQ Reports server, ending with "/". Read from the system property
     * "hseq.base_domain" (a missing "/" is added); by default the stand-in server on this machine.
     * Not final, so it can also be set at run time.
     */
    public static String BASE_DOMAIN;

    static {
        // Read once when the class loads; a property set later has no effect unless BASE_DOMAIN is
        // assigned directly.
        String domain = System.getProperty("hseq.base_domain", "http://127.0.0.1:8765/");
        // Guarantees the trailing slash, so endpoint names can be appended directly: a value
        // ending in "reports" becomes "reports/", and one already ending in "/" is kept as is.
        BASE_DOMAIN = domain.endsWith("/") ? domain : domain + "/";
    }

    /** The customer's account id; the server's login answer must carry this uid. */
    public static final String UID = "42";
    /** Replaces «APP NAME» in mail and PDF texts; sent as app_name at login. */
    public static final String APP_NAME = "HSEQ";
    /** Replaces **COMPANY_NAME** in the info texts; sent as client_name at login. */
    public static final String CUSTOMER_NAME = "Steconfer";
    /** App language key used when none is stored. */
    public static final String DEFAULT_LANG = "en";

    /** Editor column (HSEQEditor, readTypes) whose options are the locations. */
    public static final String LOCATION = "t2";
    /** Field id of the Check module's connected dropdown (readField&id=). */
    public static final String CHECK_CONNECTED_DROPDOWN_ID = "77";
    /** Report column that gets the reporter's name (HrReport[<id>]). */
    public static final String REPORTBY_ID = "t10";

    /** Local login, used when LOGIN_BY_HSEQREPORTS is off; input is lower-cased first. */
    public static final String LOGIN_USERNAME = "steconfer";
    public static final String LOGIN_PASSWORD = "hseq";

    /** Most pictures an IA checkpoint may have. */
    public static final int IA_MAX_ENCLOSUREIMAGE_SIZE = 5;
    /** Most pictures a quick report may have. */
    public static final int QR_MAX_ENCLOSUREIMAGE_SIZE = 5;

    /** Log in against the server (login API) instead of the local name and password. */
    public static final boolean LOGIN_BY_HSEQREPORTS = true;
    /** The login dialog of BaseHSEQActivity.checkLogin. */
    public static final boolean LOGIN_ENABLED = false;
    /** Send reports to the server. */
    public static final boolean SEND_TO_DB = true;
    /** Keep reports made offline and send them later. */
    public static final boolean SYNC = true;
    /** Reports can also be mailed. */
    public static final boolean EMAIL_ENABLED = true;
    /** Reports have a receiver chosen from the server's mail list. */
    public static final boolean AUTOMAIL_ENABLED = true;
    /** Receivers are filtered by the module they are linked to (",quick," or ",ia,"). */
    public static final boolean AUTO_MAIL_BY_MODULES = true;
    /** Receivers are filtered by report type (",<type_id>,"). */
    public static final boolean AUTO_MAIL_BY_REPORTTYPE = true;
    /** The customer's own mail and PDF footer (bottomMail / bottomPDF). */
    public static final boolean CUSTOM_MAIL_PDF = true;
    /** Quick report mails carry the report XML next to the PDF. */
    public static final boolean ENCLOSED_XML_TO_MAIL = true;
    /** IA checklists come in categories. */
    public static final boolean IA_CATEGORY = true;
    /** The Check in/out module. */
    public static final boolean CHECK_ENABLED = true;
    /** Check uses the connected construction site / builder dropdown. */
    public static final boolean CHECK_CONNECTED_DROPDOWN = true;
    /** SJA and IA carry the Check site and builder. */
    public static final boolean CHECK_SJAIA_ENABLED = false;
    /** A quick report can be made from an SJA or IA checkpoint. */
    public static final boolean CREATE_QUICKRPORT_FROMSJAIA = true;
    /** The user can pick the app language. */
    public static final boolean HAS_MULTIPLE_LANGS = true;
    /** Push messages (OneSignal). */
    public static final boolean PUSH_ENABLED = true;
    /** SJA PDFs are printed on landscape pages. */
    public static final boolean SJA_PRINT_LANDVIEW = false;
    /** The Timesheets module. */
    public static final boolean TIMESHEETS_ENABLED = true;
    /** Dates as MM/dd/yyyy instead of dd.MM.yyyy. */
    public static final boolean USA_DATEFORMAT = false;

    /**
     * Returned without the pattern check in getMainColor, so it must itself be '#' and six hex
     * digits.
     */
    private static final String DEFAULT_MAIN_COLOR = "#5bcaf8";

    private static AppConfiguration instance;

    /**
     * Synchronized so two threads cannot create separate instances; with no fields, any instance
     * would behave the same.
     */
    public static synchronized AppConfiguration getInstance() {
        if (instance == null) {
            instance = new AppConfiguration();
        }
        return instance;
    }

    /**
     * Called by the first screens on start; the settings here are constants, so nothing is kept.
     */
    public void init(Context context) {
    }

    /**
     * The main colour from the login ("#rrggbb"), or the default "#5bcaf8" when none is stored
     * or the stored one is not of that form.
     */
    public static String getMainColor(Context context) {
        String color = new SharedPreferencesHelper(context)
                .getValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB);
        // Exactly '#' plus six hex digits in either case: "#00aAff" passes, while "#0af" and the
        // eight-digit "#ff00aaff" fall back. The value handed to Color.parseColor in
        // DisplayUtils.configSystemBarTint is therefore always one it parses.
        if (color != null && color.matches("#[0-9a-fA-F]{6}")) {
            return color;
        }
        return DEFAULT_MAIN_COLOR;
    }

    /**
     * The logged-in user's id, or "0" when nobody is logged in.
     */
    public static String getUserId(Context context) {
        String userId = new SharedPreferencesHelper(context)
                .getValue(SharedPreferencesHelper.USER_ID);
        // Whatever StringUtils.isEmpty accepts becomes "0" instead of being passed on.
        return StringUtils.isEmpty(userId) ? "0" : userId;
    }
}
