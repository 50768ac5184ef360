/*
 * Keeps the app's UI language as a short code, applies it to an Activity's Resources, and stores
 * it in the "SP" SharedPreferences under "language". init reads the stored code, defaulting to
 * zh-hans, and passes it to setLanguage. setLanguage maps the code to a Locale, persists it and
 * updates the resource configuration. The singleton holds the Activity, and the static language
 * field mirrors the last code applied.
 */
package com.company.general;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

import static android.content.Context.MODE_PRIVATE;

public class LanguageManager {
    public Activity activity;

    private static LanguageManager instance;

    /**
     * Empty until setLanguage has completed once.
     */
    private static String language = "";

    private LanguageManager(){

    }

    /**
     * Must run before setLanguage, which reads activity; being private, it can only be called from
     * inside this class.
     */
    private void init(Activity activity) {
        this.activity = activity;
        SharedPreferences sp = this.activity.getSharedPreferences("SP", MODE_PRIVATE);

        setLanguage(sp.getString("language", "zh-hans"));
    }

    public static String getLanguage(){
        return language;
    }

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Besides mapping, this writes the code to preferences with a synchronous commit. Codes other
     * than en, zh-hans and zh-hant fall back to the device default locale, yet they are still
     * stored as given.
     */
    private Locale createLocale(String language) {
        Locale locale;
        if ("en".equals(language)) {
            locale = Locale.US;
        } else if ("zh-hans".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh-hant".equals(language)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = Locale.getDefault();
        }

        SharedPreferences sp = this.activity.getSharedPreferences("SP", MODE_PRIVATE);
        SharedPreferences.Editor sEditor = sp.edit();
        sEditor.putString("language", language);
        sEditor.commit();

        return locale;
    }

    public final void setLanguage(String langCode) {
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        Locale locale = createLocale(langCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocales(new LocaleList(locale));
        } else {
            conf.setLocale(locale);
        }

        // The first update passes null metrics. The layout cache is flushed before the second
        // update, which passes the metrics read at the start of the method.
        activity.getResources().updateConfiguration(conf, null);

        activity.getResources().flushLayoutCache();
        res.updateConfiguration(conf, dm);

        language = langCode;
    }
}
