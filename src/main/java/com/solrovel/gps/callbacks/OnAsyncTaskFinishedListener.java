/*
 * Callback for a background task: a success overload for each kind of result, or an error given as
 * a string resource ID or a tag.
 */
package com.solrovel.gps.callbacks;

import org.json.JSONObject;
import org.jsoup.Connection;

public interface OnAsyncTaskFinishedListener {
    void onSuccess();

    void onSuccess(Connection.Response response);

    void onSuccess(JSONObject jsonObject);

    void onError(int errorStringID);

    void onError(String errorTag);
}
