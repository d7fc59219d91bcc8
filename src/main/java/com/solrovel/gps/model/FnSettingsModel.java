/*
 * Parses a JSON string once and reads vehicle settings from it through opt lookups. These lookups
 * return defaults rather than throwing, so any missing key or bad input produces empty values.
 */
package com.solrovel.gps.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FnSettingsModel {

    /**
     * Stays as this empty object when parsing fails, so the getters still work.
     */
    private JSONObject jsonObject = new JSONObject();

    public FnSettingsModel (String json){
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getName() {
        return jsonObject.optString("name", "");
    }
    public String getObjectExpireDate() {
        return jsonObject.optString("object_expire_dt", "");
    }
    public JSONObject getSensorJsonObject() {
        // Null when "sensors" is absent or is not a JSON object.
        return jsonObject.optJSONObject("sensors");
    }
    public String getSimNumber(){
        return jsonObject.optString("sim_number", "");
    }
    public String getModel(){
        return jsonObject.optString("model", "");
    }
    public String getVin(){
        return jsonObject.optString("vin", "");
    }
    public String getDevice(){
        return jsonObject.optString("device", "");
    }
    public String getPlateNumber(){
        return jsonObject.optString("plate_number", "");
    }
    public String getOdometer(){
        // With no default given, optString returns an empty string when the key is absent, and
        // turns a numeric value into its text form.
        return jsonObject.optString("odometer");
    }
    public String getCustomFields(){
        return jsonObject.optString("custom_fields");
    }


}
