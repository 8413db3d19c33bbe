/*
 * Returns a random version 4 UUID as a lowercase hyphenated string.
 */
package com.alvoria.phone.utils;

import java.util.UUID;

public class UUIDUtil {
    public static String getUUID32() {
        return UUID.randomUUID().toString().toLowerCase();
    }
}
