/*
 * Posts the login form off the main thread and hands the whole response to the listener on the
 * main thread. The session cookies are stored in LoginSettings only when the body is exactly
 * LOGIN_TRACKING. Any other body still arrives as success, so the listener has to read it.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.solrovel.gps.Application;
import com.solrovel.gps.R;
import com.solrovel.gps.callbacks.OnAsyncTaskFinishedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class UserLoginTask extends AsyncTask<Void, Void, Connection.Response> {

    private final String email, password;
    private OnAsyncTaskFinishedListener listener;

    public UserLoginTask(String email, String password, OnAsyncTaskFinishedListener listener) {
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected Connection.Response doInBackground(Void... voids) {
        try {
            Connection.Response response = Jsoup.connect("https://gps-tracker.example/func/fn_login.php")
                    .data("cmd", "login")
                    .data("username", email)
                    .data("password", password)
                    .method(Connection.Method.POST)
                    .ignoreContentType(true)
                    .execute();
            if (response.body().equals("LOGIN_TRACKING")) {
                // a re-login renews the session that every later request sends
                String cookie_text = response.cookies().toString();
                // The cookie map's text looks like {a=1, b=2}. Dropping the first and last
                // character stores a=1, b=2, the form getCookie_var splits back into pairs.
                new LoginSettings(Application.getApp()).putCookie_var(cookie_text.substring(1, cookie_text.length() - 1));
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from the connection or the cookie store, becomes null, and
            // onPostExecute reports that as the network error string.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Connection.Response response) {
        super.onPostExecute(response);
        if (response == null) {
            listener.onError(R.string.error_network);
        } else {
            listener.onSuccess(response);
        }
    }
}
