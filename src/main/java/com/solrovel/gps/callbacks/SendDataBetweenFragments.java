/*
 * Passes a chosen vehicle's name, position, IMEI and speed, all as strings.
 */
package com.solrovel.gps.callbacks;

public interface SendDataBetweenFragments {
    void sendData(String name, String lat, String lng, String imei, String speed);
}
