/*
 * Stand-in for Google Play services' settings flag holder (not served here): a key and its
 * default value, made by the static factories that common/stats/c.java and e.java call.
 */
package com.google.android.gms.b;

public class ay<T> {

    private final String key;
    private final T defaultValue;

    private ay(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static ay<Integer> a(String key, Integer defaultValue) {
        return new ay<>(key, defaultValue);
    }

    public static ay<Long> a(String key, Long defaultValue) {
        return new ay<>(key, defaultValue);
    }
}
