/*
 * Loads object data from the settings objects endpoint and caches in the fn_settings MainPrefs
 * store only the objects whose expiry date has not passed. The key list of the kept objects is
 * stored under imei. On success the listener receives the raw response text. An empty body or any
 * exception triggers a re-login through UserLoginTask, whose int and String errors map to
 * onSuccess("stop") and onError. A successful login calls nothing.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.solrovel.gps.Application;
import com.solrovel.gps.callbacks.OnAsyncTaskFinishedListener;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchFnSettings extends AsyncTask<Void,Void,Boolean> {

    private Document document;
    private OnDataLoadedListener loadedListener;
    private LoginSettings loginSettings = new LoginSettings(Application.getApp());
    private static final String TAG = "FetchFnSettings";

    public FetchFnSettings(OnDataLoadedListener loadedListener){
        this.loadedListener = loadedListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            document = Jsoup.connect("http://gps-tracker.example/func/fn_settings.objects.php")
                    .cookies(loginSettings.getCookie_var())
                    .data("cmd","load_object_data")
                    .ignoreContentType(true)
                    .post();

            if(!document.text().isEmpty()){
                JSONObject jsonObject = new JSONObject(document.text());
                int len = jsonObject.names().length();
                MainPrefs prefs = new MainPrefs(Application.getApp(),"fn_settings");
                // Only the keys of kept objects are added, so the imei entry lists just the
                // objects that passed the date check.
                JSONArray jsonArray = new JSONArray();
                Date d = new Date();
                // Locale.US keeps number parsing the same on every device locale. Only the date
                // part is read, and parse ignores any time text after it.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                for (int i=0;i<len;i++){
                    // An object_expire_dt value that cannot be parsed throws ParseException. The
                    // catch below then turns the whole run into a failure and a re-login.
                    Date d2 = format.parse(jsonObject.getJSONObject(jsonObject.names().getString(i)).getString("object_expire_dt"));
                    // The parsed date is midnight of that day, compared with the current instant.
                    // An object expiring on the current day is therefore dropped, and only those
                    // expiring from the next day on are kept.
                    if(d2.getTime() >= d.getTime() ) {
                        prefs.setData(jsonObject.names().getString(i), jsonObject.getJSONObject(jsonObject.names().getString(i)).toString());
                        jsonArray.put(jsonObject.names().getString(i));
                    }
                }
                prefs.setData("imei",jsonArray.toString());
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result) {
            // Passes the full unfiltered response, not only the kept objects.
            loadedListener.onSuccess(document.text());
        } else {
            // Runs on the thread pool executor, so the login task does not wait behind other
            // AsyncTasks on the serial executor.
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
