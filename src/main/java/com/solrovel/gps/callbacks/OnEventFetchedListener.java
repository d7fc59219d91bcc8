/*
 * Receives one event's details as strings, or a signal that no event was fetched.
 */
package com.solrovel.gps.callbacks;

public interface OnEventFetchedListener {
    void onEventFetched(String name, String eventDesc, String lat, String lng, String altitude,
                        String angle, String dtTracker, String speed);

    void onEventNotFetched();
}
