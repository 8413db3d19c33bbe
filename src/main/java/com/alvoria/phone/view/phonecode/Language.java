package com.alvoria.phone.view.phonecode;

import java.util.Locale;

/**
 * Languages the country list can be shown in.
 */
public enum Language {
    SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE),
    ENGLISH(Locale.ENGLISH);

    public final Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }
}
