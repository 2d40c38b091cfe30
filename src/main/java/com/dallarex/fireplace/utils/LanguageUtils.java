/*
 * Applies a language code to a context's resources and keeps the list of offered locales in the
 * order of the language array.
 */
package com.dallarex.fireplace.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LanguageUtils {
    /**
     * Paired by index with R.array.language.
     */
    public static final ArrayList<Locale> locales = new ArrayList<>(Arrays.asList(Locale.ENGLISH, Locale.GERMAN));

    /**
     * Makes the context's resources, and the default locale, use the given language code.
     */
    public static void setLanguage(Context context, String language) {
        // Built from a bare language code such as "de", without a country.
        Locale locale = new Locale(language);
        // Also changes the JVM default, so formatting without an explicit locale follows the
        // chosen language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the current configuration object is not altered before updateConfiguration
        // takes the new one.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
