/*
 * Downloads the data of all tracked objects and caches each object's JSON in the fn_objects
 * MainPrefs store under its key, then stores the key list under imei. On success the listener gets
 * onSuccess with an empty string. On an empty body or any error, UserLoginTask runs with the
 * stored email and password. An int error from it maps to onSuccess("stop") and a String error
 * maps to onError. The login success callbacks are empty, so a successful re-login produces no
 * call to the listener.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.solrovel.gps.Application;
import com.solrovel.gps.callbacks.OnAsyncTaskFinishedListener;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchFnObject extends AsyncTask<Void,Void,Boolean> {

    private Document document;
    private OnDataLoadedListener loadedListener;
    /**
     * Built with the application context. It supplies both the cookies for the request and the
     * stored credentials for re-login.
     */
    private LoginSettings loginSettings = new LoginSettings(Application.getApp());
    private static final String TAG = "FetchFnObject";

    public FetchFnObject(OnDataLoadedListener loadedListener){
        this.loadedListener = loadedListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Map<String, String> cookies = loginSettings.getCookie_var();
            // maxBodySize(0) and timeout(0) remove Jsoup's size and time limits for this request.
            document = Jsoup.connect("https://gps-tracker.example/func/fn_objects.php")
                    .cookies(cookies)
                    .data("cmd","load_object_data")
                    .maxBodySize(0)
                    .timeout(0)
                    .ignoreContentType(true)
                    .post();

            // An empty body counts as failure and leads to the re-login path in onPostExecute.
            if(!document.text().isEmpty()){

                JSONObject jsonObject = new JSONObject(document.text());
                int len = jsonObject.names().length();
                MainPrefs prefs = new MainPrefs(Application.getApp(),"fn_objects");
                for(int i=0;i<len;i++){
                    prefs.setData(jsonObject.names().getString(i),jsonObject.getJSONObject(jsonObject.names().getString(i)).toString());
                }
                // Written after all objects, as the JSON array text of every key, for example
                // ["k1","k2"].
                prefs.setData("imei",jsonObject.names().toString());

                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any exception, including a parse error or a network error, also leads to re-login.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result) {
            // The empty string only signals completion. The data itself is read from the
            // preferences store.
            loadedListener.onSuccess("");
        } else {
                // Runs on the thread pool executor, so the login task can run in parallel with
                // other AsyncTasks rather than waiting behind them on the serial executor.
                new UserLoginTask(loginSettings.getEMAIL(),
                        loginSettings.getPSWD(),
                        new OnAsyncTaskFinishedListener() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onSuccess(Connection.Response response) {

                            }

                            @Override
                            public void onSuccess(org.json.JSONObject jsonObject) {

                            }

                            @Override
                            public void onError(int error) {
                                // An int error from login is reported as onSuccess("stop"), not as
                                // onError.
                                loadedListener.onSuccess("stop");
                            }

                            @Override
                            public void onError(String error) {
                                loadedListener.onError(error);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
