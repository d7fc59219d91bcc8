/*
 * Keeps the login e-mail, password, site code and session cookies as strings in the login_settings
 * preferences file.
 */
package com.solrovel.gps.sharedPrefs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LoginSettings {

    private MainPrefs prefs;

    public LoginSettings(Context context) {
        prefs = new MainPrefs(context, "login_settings");
    }

    /**
     * Stores the cookies as the "k=v, k2=v2" text of a Map.
     */
    public void putCookie_var(String cookieText) {
        prefs.setData("cookie", cookieText);
    }

    public Map<String, String> getCookie_var() {
        Map<String, String> cookies = new HashMap<>();
        // Splits on ", " and at each pair's first "=", so "a=1, b=x=y" yields a→1 and b→x=y. A
        // piece with no "=", or one that starts with it, is skipped, so nothing stored gives an
        // empty map.
        for (String pair : prefs.getData("cookie").split(", ")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return cookies;
    }

    public void setEMAIL(String email) {
        prefs.setData("email", email);
    }

    public String getEMAIL() {
        return prefs.getData("email");
    }

    public void setPSWD(String password) {
        prefs.setData("password", password);
    }

    public String getPSWD() {
        return prefs.getData("password");
    }

    public void setSITECODE(String siteCode) {
        prefs.setData("site_code", siteCode);
    }

    /**
     * The e-mail as a push topic name: characters a topic may not hold become "_".
     */
    public String getEmailForNotification() {
        return getEMAIL().replaceAll("[^a-zA-Z0-9_.~%-]", "_");
    }
}
