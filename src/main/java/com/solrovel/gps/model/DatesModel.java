/*
 * Carries a date range as four separate strings. Callers join a date and its time with a space to
 * parse a full instant, as HelperTest does.
 */
package com.solrovel.gps.model;

/**
 * A date range: dates yyyy-MM-dd, times HH:mm:ss.
 */
public class DatesModel {
    /**
     * Nothing is parsed or checked: setters store any text, and fields that are never set stay
     * null.
     */
    private String startDate, endDate, startTime, endTime;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
