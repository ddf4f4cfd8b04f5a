// Small replacement written for this app, because hjq MultiLanguages is not served by any registry.
package com.hjq.language;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Applies the app's chosen language to contexts. The choice is the one the app keeps itself: the
 * language code (e.g. "en", "no", "sv") under SharedPreferencesHelper.LANGUAGE in its
 * SharedPreferencesHelper.DEFAULT_PREFERENCE_NAME preferences; with no choice the system language
 * stays.
 */
public final class MultiLanguages {

    private static Application application;

    private MultiLanguages() {
    }

    /** Remembers the application and keeps its resources in the chosen language. */
    public static void init(Application app) {
        application = app;
        Locale chosen = chosenLocale(app);
        if (chosen != null) {
            apply(app.getResources(), chosen);
        }
        // A system configuration change (rotation, system language) resets the resources' locale.
        app.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Locale locale = chosenLocale(application);
                if (locale != null) {
                    apply(application.getResources(), locale);
                }
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    /** A context whose resources use the chosen language (the given one if there is no choice). */
    public static Context attach(Context base) {
        Locale chosen = chosenLocale(base);
        if (chosen == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocales(new LocaleList(chosen));
        return base.createConfigurationContext(config);
    }

    /**
     * Switches the given context, the application and the default locale to a language now. The
     * app's own preference stays the record of the choice, so the next attach() follows that.
     */
    public static void setAppLanguage(Context context, Locale locale) {
        // hjq MultiLanguages saves the new locale in its own settings, but this stub saves
        // nothing.
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        if (application != null) {
            apply(application.getResources(), locale);
        }
    }

    /** The stored language code as a Locale, or null when the app has stored none. */
    private static Locale chosenLocale(Context context) {
        String code = context.getSharedPreferences(SharedPreferencesHelper.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(SharedPreferencesHelper.LANGUAGE, null);
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        code = code.trim().replace('_', '-');
        // The app says "no" for Norwegian, whose Android resources are Bokmål ("nb").
        if (code.equalsIgnoreCase("no")) {
            code = "nb";
        }
        return Locale.forLanguageTag(code);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(new LocaleList(locale));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
