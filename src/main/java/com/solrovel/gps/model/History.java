/*
 * Holds an image string and an event string, both set in the constructor.
 */
package com.solrovel.gps.model;

public class History {
    String img, event;

    public History(String img, String event) {
        this.img = img;
        this.event = event;
    }

    public String getImg() {
        return img;
    }

    public String getEvent() {
        return event;
    }
}
