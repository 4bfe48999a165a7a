/*
 * Holds one check-in entry's rider number, scan number and start type, with plain getters and
 * setters.
 */
package com.fenbetra.objects;

/**
 * One rider waiting on the check-in list; startType is "scan" or "class".
 */
public class CheckInBean {
    private String riderNumber;
    /**
     * Defaults to 0, while the strings stay null until set; nothing checks startType against its
     * two allowed values.
     */
    private int scanNumber;
    private String startType;

    public String getRiderNumber() {
        return riderNumber;
    }

    public void setRiderNumber(String riderNumber) {
        this.riderNumber = riderNumber;
    }

    public int getScanNumber() {
        return scanNumber;
    }

    public void setScanNumber(int scanNumber) {
        this.scanNumber = scanNumber;
    }

    public String getStartType() {
        return startType;
    }

    public void setStartType(String startType) {
        this.startType = startType;
    }
}
