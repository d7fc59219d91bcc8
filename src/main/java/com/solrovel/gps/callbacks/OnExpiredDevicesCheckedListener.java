/*
 * Reports expired devices as a URL and the devices as text.
 */
package com.solrovel.gps.callbacks;

public interface OnExpiredDevicesCheckedListener {
    void expiredDevicesFound(String url, String devices);
}
