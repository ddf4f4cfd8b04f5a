/*
 * A stateless helper: get parses the column text on every call and keeps nothing, so callers may
 * pass the titles or contents of any row.
 */
package com.melnebex.hseq.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Per-language text kept in one column as JSON text of a {language: text} map, e.g.
 * {"en":"Welcome","no":"Velkommen"}; the keys are the app's language keys ("en", "no", "da", …).
 * Used by Event and Infopage.
 */
final class LocalizedText {

    private LocalizedText() {
    }

    /**
     * The text for lang; else the English text; else the first non-empty one; else "". Text that
     * is not a JSON object is taken as the text for every language.
     */
    static String get(String json, String lang) {
        if (json == null || json.length() == 0) {
            return "";
        }
        JSONObject map;
        try {
            map = new JSONObject(json);
        } catch (JSONException e) {
            // Plain text, e.g. "Welcome", fails to parse and is returned as it is for every
            // language.
            return json;
        }
        // optString with "" as the fallback turns a missing key or an empty value into "", so both
        // move on to the next choice. For example, lang "da" with {"en":"Hi","da":""} gives "Hi".
        if (lang != null && map.optString(lang, "").length() > 0) {
            return map.optString(lang);
        }
        if (map.optString("en", "").length() > 0) {
            return map.optString("en");
        }
        // Last resort: the first non-empty text in key order. An empty map {}, or a map whose
        // values are all empty, falls through to "".
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String text = map.optString(keys.next(), "");
            if (text.length() > 0) {
                return text;
            }
        }
        return "";
    }
}
