/*
 * Finds tracked objects for which Trackme2Helper.compareDates on object_expire_dt gives less than
 * 30, and collects their names. When any are found, it also loads the user's info post_code. Both
 * POSTs use the session cookies from the Context passed to execute. onPostExecute calls the
 * listener only when at least one name was collected, so an early failure or a list with nothing
 * expiring reports nothing.
 */
package com.solrovel.gps.asyncktask;

import android.content.Context;
import android.os.AsyncTask;

import com.solrovel.gps.callbacks.OnExpiredDevicesCheckedListener;
import com.solrovel.gps.helpers.Trackme2Helper;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CheckExpiryTask extends AsyncTask<Context,Void,Void> {

    private OnExpiredDevicesCheckedListener onDataLoadedListener;
    /**
     * Names build up here as "name, " pieces. onPostExecute checks it again to decide whether to
     * notify.
     */
    private StringBuilder devices = new StringBuilder();
    /**
     * Stays empty unless expiring objects were found and the second request succeeded.
     */
    private String url = "";

    public CheckExpiryTask(OnExpiredDevicesCheckedListener onDataLoadedListener){
        this.onDataLoadedListener = onDataLoadedListener;
    }

    @Override
    protected Void doInBackground(Context... contexts) {

            Map<String,String> cookies =
                    new LoginSettings(contexts[0]).getCookie_var();
        try {
           Document document = Jsoup.connect("http://gps-tracker.example/func/fn_settings.objects.php")
                    .cookies(cookies)
                    .data("cmd","load_object_data")
                    .ignoreContentType(true)
                    .post();
           JSONObject jsonObject = new JSONObject(document.text());

           // Each top-level key maps to an object holding at least object_expire_dt and name.
           int len = jsonObject.names().length();
           for(int i=0; i<len; i++){
               if(Trackme2Helper.compareDates(jsonObject.getJSONObject(jsonObject.names().
                       getString(i)).getString("object_expire_dt")) < 30){
                   devices.append(jsonObject.getJSONObject(jsonObject.names().getString(i)).
                           getString("name"));
                   devices.append(", ");
               }
           }

           if(!devices.toString().equals("")) {
               // Removes the comma of the final separator: "A, B, " becomes "A, B " with the
               // trailing space kept.
               devices.deleteCharAt(devices.length() - 2);

               Document document1 = Jsoup.connect("http://gps-tracker.example/func/fn_settings.php")
                       .cookies(cookies)
                       .data("cmd","load_user_data")
                       .ignoreContentType(true)
                       .post();

               jsonObject = new JSONObject(document1.text());
               url = jsonObject.getJSONObject("info").getString("post_code");
           }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // If the second request fails after names were collected, the listener still fires, with
        // url left empty.
        if(!devices.toString().equals(""))
        onDataLoadedListener.expiredDevicesFound(url,devices.toString());
    }
}
