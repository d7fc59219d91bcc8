/*
 * Wraps one private SharedPreferences file named by the caller and stores only strings. A missing
 * key reads back as an empty string.
 */
package com.solrovel.gps.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

public class MainPrefs {

    private SharedPreferences prefs;

    public MainPrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getData(String key) {
        return prefs.getString(key, "");
    }

    public void setData(String key, String value) {
        // apply writes in the background: the value can be read at once but may not be on disk
        // yet.
        prefs.edit().putString(key, value).apply();
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
