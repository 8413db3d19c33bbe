package com.alvoria.phone.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * A context whose resources use the given locale, for activities to wrap their base context with
 * in attachBaseContext.
 */
public class UlinkContextWrapper extends ContextWrapper {

    public UlinkContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        return new UlinkContextWrapper(context.createConfigurationContext(config));
    }
}
