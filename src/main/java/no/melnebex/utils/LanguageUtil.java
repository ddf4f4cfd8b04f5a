/*
 * Maps the app's short language keys to Locales and passes them to MultiLanguages. getLocale holds
 * the table, and setDefaultLocale is the only way in.
 */
package no.melnebex.utils;

import android.content.Context;

import com.hjq.language.MultiLanguages;

import java.util.Locale;

/**
 * Applies the app language to the resources.
 */
public class LanguageUtil {

    /**
     * Sets the locale of the app key ("en", "no", "da", "sv", "pl", "pt", "fo", ...) through
     * MultiLanguages on the context's and the application's resources and as the default locale.
     * Contexts attached later follow the key stored under
     * SharedPreferencesHelper.LANGUAGE, which the callers save. "no" and "nb" are Norwegian
     * Bokmål (nb_NO), so Norwegian texts belong in values-nb. A null or empty key changes nothing.
     */
    public static void setDefaultLocale(Context context, String appLangKey) {
        if (context == null || StringUtils.isEmpty(appLangKey)) {
            return;
        }
        MultiLanguages.setAppLanguage(context, getLocale(appLangKey));
    }

    /** The Locale of an app key; a database key such as "nb_NO" is also understood. */
    private static Locale getLocale(String key) {
        // Keys are trimmed but matched case-sensitively, so "EN" skips the table and becomes new
        // Locale("EN").
        String k = key.trim();
        if (k.equals("en")) {
            return Locale.ENGLISH;
        } else if (k.equals("no") || k.equals("nb")) {
            return new Locale("nb", "NO");
        } else if (k.equals("da")) {
            return new Locale("da", "DK");
        } else if (k.equals("sv")) {
            return new Locale("sv", "SE");
        } else if (k.equals("pl")) {
            return new Locale("pl", "PL");
        } else if (k.equals("pt")) {
            return new Locale("pt", "BR");
        } else if (k.equals("fo")) {
            return new Locale("fo", "FO");
        }
        // Unknown keys are parsed instead: "nb_NO" splits at the underscore into language "nb" and
        // country "NO", and "de" has no underscore, so it gives a language-only Locale. A key
        // starting with "_" (sep 0) is not split.
        int sep = k.indexOf('_');
        if (sep > 0) {
            return new Locale(k.substring(0, sep), k.substring(sep + 1));
        }
        return new Locale(k);
    }
}
