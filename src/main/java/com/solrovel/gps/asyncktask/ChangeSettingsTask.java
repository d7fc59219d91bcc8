/*
 * Saves account settings, optionally with a new time zone and password, by loading the user's full
 * settings and posting them all back with only those values replaced. onPreExecute reads the
 * stored session cookies, doInBackground makes the load and save POSTs in that order with them,
 * and onPostExecute reports through OnSettingsChanged. The output string is the only signal
 * between the background step and the result step: it stays empty only when both requests and
 * every JSON read succeed.
 */
package com.solrovel.gps.asyncktask;

import android.content.Context;
import android.os.AsyncTask;

import com.solrovel.gps.callbacks.OnSettingsChanged;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ChangeSettingsTask extends AsyncTask<Void,Void,Void> {

    private Document settingsDocument;
    private String oldPswd,newPswd,timeZone;
    private Context context;
    private OnSettingsChanged onSettingsChanged;
    private JSONObject jsonObject;
    private Document changePswdDocument;
    /**
     * Empty means success. The catch blocks set it to a fixed error label, which onPostExecute
     * forwards to settingsChangedFailed.
     */
    String output="";
    private Map<String, String> cookies;

    public ChangeSettingsTask(Context context,
                              OnSettingsChanged onSettingsChanged,
                              String oldPswd,
                              String newPswd,
                              String timeZone){
        this.context = context;
        this.onSettingsChanged = onSettingsChanged;
        this.oldPswd = oldPswd;
        this.newPswd = newPswd;
        this.timeZone = timeZone;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cookies are loaded before doInBackground runs, so both requests use the current login
        // session.
        cookies = new LoginSettings(context).getCookie_var();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            settingsDocument = Jsoup.connect("https://gps-tracker.example/func/fn_settings.php")
                    .cookies(cookies)
                    .data("cmd","load_user_data")
                    .ignoreContentType(true)
                    .post();

            // The load response body is parsed as one JSON object. Every key read from it below
            // must exist, or JSONException aborts the save before the second request is sent.
            jsonObject = new JSONObject(settingsDocument.text());

           // An empty timeZone argument means keep the current one, so the loaded value is sent
           // back unchanged. timeZone must not be null.
           if(timeZone.isEmpty()){
               timeZone = jsonObject.getString("timezone");
           }

            // The save request resends every loaded setting, so only the time zone and passwords
            // differ from what the server returned. groups_collapsed, ohc and info are nested
            // objects sent as their JSON text. units is rebuilt by joining unit_distance,
            // unit_capacity and unit_temperature with commas.
            changePswdDocument= Jsoup.connect("https://gps-tracker.example/func/fn_settings.php")
                    .cookies(cookies)
                    .data("cmd","save_user_settings")
                    .data("sms_gateway",jsonObject.getString("sms_gateway"))
                    .data("sms_gateway_type",jsonObject.getString("sms_gateway_type"))
                    .data("sms_gateway_url",jsonObject.getString("sms_gateway_url"))
                    .data("sms_gateway_identifier",jsonObject.getString("sms_gateway_identifier"))
                    .data("chat_notify",jsonObject.getString("chat_notify"))
                    .data("map_sp",jsonObject.getString("map_sp"))
                    .data("map_is",jsonObject.getString("map_is"))
                    .data("map_rc",jsonObject.getString("map_rc"))
                    .data("map_rhc",jsonObject.getString("map_rhc"))
                    .data("groups_collapsed",jsonObject.getJSONObject("groups_collapsed").toString())
                    .data("od",jsonObject.getString("od"))
                    .data("ohc",jsonObject.getJSONObject("ohc").toString())
                    .data("language",jsonObject.getString("language"))
                    .data("units",jsonObject.getString("unit_distance")+","+jsonObject.getString("unit_capacity")+","+jsonObject.getString("unit_temperature"))
                    .data("currency",jsonObject.getString("currency"))
                    .data("timezone",timeZone)
                    .data("dst",jsonObject.getString("dst"))
                    .data("dst_start",jsonObject.getString("dst_start"))
                    .data("dst_end",jsonObject.getString("dst_end"))
                    .data("info",jsonObject.getJSONObject("info").toString())
                    .data("old_password",oldPswd)
                    .data("new_password",newPswd)
                    .ignoreContentType(true).post();


        } catch (IOException e) {
            e.printStackTrace();
            // Covers a network failure in either request. A failure in the second one leaves the
            // settings unsaved.
            output ="Internet Error";
        } catch (JSONException e) {
            e.printStackTrace();
            output ="Parsing error";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(!output.isEmpty()){
            onSettingsChanged.settingsChangedFailed(output);
        }else {
            // With an old password given, the save response text goes to the listener so it can
            // judge whether the password change was accepted. Without one, the empty output string
            // is passed instead.
            if(!oldPswd.isEmpty()){
                onSettingsChanged.settingsChangedSuccessfully(changePswdDocument.text());
            }else {
                onSettingsChanged.settingsChangedSuccessfully(output);
            }
        }
    }
}
