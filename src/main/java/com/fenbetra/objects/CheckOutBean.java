package com.fenbetra.objects;

/**
 * One rider and time on the check-out list.
 */
public class CheckOutBean {
    private String riderNumber;
    private String riderTime;

    public String getRiderNumber() {
        return riderNumber;
    }

    public String getRiderTime() {
        return riderTime;
    }
}
