/*
 * Holds one language entry as strings and offers two static lookups: one turns a locale-style
 * database key into a short app key, the other turns a short key into a display name. The lookups
 * chain, so "sv_SE" becomes "sv", which names "Svenska". A key that either lookup does not know
 * passes through unchanged.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

import no.melnebex.utils.AppConfiguration;

public class Language implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String language;
    /**
     * Kept as text rather than a boolean, so callers must compare its string value.
     */
    private String is_default;
    private String sn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getIs_default() {
        return is_default;
    }

    public void setIs_default(String is_default) {
        this.is_default = is_default;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Only seven keys are translated; any other value, such as "de_DE", is returned as given.
     * Matching is exact and case-sensitive.
     */
    public static String getAPPLanguageKeyByDBKey(String dbKey) {
        String appKey = dbKey;

        // Null or empty input is replaced by AppConfiguration.DEFAULT_LANG before matching, so the
        // result is the app key for the default language rather than the empty input; the initial
        // appKey value is overwritten in every branch.
        if (dbKey == null || dbKey.length() == 0) {
            dbKey = AppConfiguration.DEFAULT_LANG;
        }

        if (dbKey.equals("en_US")) {
            appKey = "en";
        } else if (dbKey.equals("nb_NO")) {
            appKey = "no";
        } else if (dbKey.equals("da_DK")) {
            appKey = "da";
        } else if (dbKey.equals("pt_BR")) {
            appKey = "pt";
        } else if (dbKey.equals("sv_SE")) {
            appKey = "sv";
        } else if (dbKey.equals("pl_PL")) {
            appKey = "pl";
        } else if (dbKey.equals("fo_FO")) {
            appKey = "fo";// Faroese
        } else {
            appKey = dbKey;
        }

        return appKey;
    }

    /**
     * Null or empty keys fall back to "en" and return "English", and an unlisted key such as "it"
     * is returned as its own name. Full locale keys like "nb_NO" are not matched here, so they
     * must go through getAPPLanguageKeyByDBKey first.
     */
    public static String getAPPLanguageNameByKey(String key) {
        String langName = "";
        if (key == null || key.length() == 0) {
            key = "en";
        }

        if (key.equals("en")) {
            langName = "English";
        } else if (key.equals("no")) {
            langName = "Norsk";
        } else if (key.equals("da")) {
            langName = "Danish";
        } else if (key.equals("pt")) {
            langName = "Português";
        } else if (key.equals("sv")) {
            langName = "Svenska";
        } else if (key.equals("pl")) {
            langName = "Polski";
        } else if (key.equals("es")) {
            langName = "Español";
        } else if (key.equals("ru")) {
            langName = "Россия";
        } else if (key.equals("nl")) {
            langName = "Nederlands";
        } else if (key.equals("fr")) {
            langName = "Français";
        } else if (key.equals("fi")) {
            langName = "Suomalainen";
        } else if (key.equals("de")) {
            langName = "Deutsch";
        } else if (key.equals("th")) {
            langName = "ไทย";
        } else if (key.equals("fo")) {
            langName = "Faroese";
        } else {
            langName = key;
        }

        return langName;
    }

}
