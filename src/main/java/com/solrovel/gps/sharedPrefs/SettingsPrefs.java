/*
 * Saves one string under the key data in the settings_prefs file, replacing any earlier value.
 */
package com.solrovel.gps.sharedPrefs;

import android.content.Context;

public class SettingsPrefs {

    private MainPrefs prefs;

    public SettingsPrefs(Context context) {
        prefs = new MainPrefs(context, "settings_prefs");
    }

    public void setDATA(String data) {
        prefs.setData("data", data);
    }
}
