/*
 * Reports a settings change as a result string or an error string.
 */
package com.solrovel.gps.callbacks;

public interface OnSettingsChanged {
    void settingsChangedSuccessfully(String result);

    void settingsChangedFailed(String error);
}
