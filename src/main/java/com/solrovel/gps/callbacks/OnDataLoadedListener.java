/*
 * Reports a load as either its text data or an error message.
 */
package com.solrovel.gps.callbacks;

public interface OnDataLoadedListener {
    void onSuccess(String data);

    void onError(String error);
}
