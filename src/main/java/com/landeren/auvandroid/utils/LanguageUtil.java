/*
 * Copies the current configuration, changes only its locale and creates a new context from it; the
 * passed context is left unchanged.
 */
package com.landeren.auvandroid.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageUtil {

    /**
     * 返回使用指定语言的 Context
     */
    public static Context attachBaseContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
