package com.alvoria.phone.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvoria.phone.model.Constant;

import java.util.Locale;

/**
 * The app's language: chosen in MultiLangFragment, kept in SpfUtils (sp_language, sp_country),
 * Chinese (Locale.CHINA) until one is chosen, as BaseActivity assumes.
 */
public class LanguageUtil {

    /**
     * Gives every new activity the app's language, also those not derived from BaseActivity.
     */
    public static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            applyLocale(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static Locale getAppLocale(Context context) {
        String language = SpfUtils.getString(Constant.SP_LANGUAGE, "");
        String country = SpfUtils.getString(Constant.SP_COUNTRY, "");
        return TextUtils.isEmpty(language) ? Locale.CHINA : new Locale(language, country);
    }

    /**
     * Stores the choice and applies it to the application's resources; open screens keep their
     * language until they are recreated (the caller offers a restart).
     */
    public static void changeLanguage(Context context, String language, String country) {
        SpfUtils.putString(Constant.SP_LANGUAGE, language);
        SpfUtils.putString(Constant.SP_COUNTRY, country);
        applyLocale(context.getApplicationContext());
    }

    /** Gives that context's resources the app's language (the application's own at its start, each screen's at its creation). */
    public static void applyLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(getAppLocale(context));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
