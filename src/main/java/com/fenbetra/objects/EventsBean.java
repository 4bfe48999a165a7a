/*
 * Carries the settings of one event as plain fields, each filled through its own setter. Only
 * eventId, eventName, timezone, regOpt, oneTimeTags and validMembershipReq can be read back; the
 * other fields have setters alone, so within this class they are written but never returned. No
 * check or conversion is made: dates, times and the time zone stay as the strings given, and the
 * flags stay as ints.
 */
package com.fenbetra.objects;

/**
 * An event as stored in the events table (same order of fields as its columns). oneTimeTags is 1
 * when the event uses one-time (event) tags.
 */
public class EventsBean {
    /**
     * An id separate from eventId; the two are set independently and nothing here keeps them
     * related.
     */
    private int id;
    private int eventId;
    private int userId;
    private String eventName;
    /**
     * Stored exactly as given, like registrationOpen and registrationClose, with no parsing or
     * validation.
     */
    private String eventDate;
    private String timezone;
    private String image;
    private int regOpt;
    /**
     * An int, unlike addedFee on EventClassesBean, which is a double, so this field cannot hold a
     * fraction of the fee.
     */
    private int regFee;
    private String currency;
    private int scoreType;
    private String paypalEmail;
    private String registrationOpen;
    private String registrationClose;
    private int maxRegistrants;
    private int waitingListLimit;
    private int rowCount;
    private int resetEnduro;
    /**
     * Holds whatever int is set, and getOneTimeTags returns it unchanged, so callers compare it
     * against 1 themselves.
     */
    private int oneTimeTags;
    private int enableBackupScoring;
    private int firstRetrieval;
    private int validMembershipReq;
    /**
     * Like the other int fields, this is 0 until its setter is called.
     */
    private int isMultiReg;

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getRegOpt() {
        return regOpt;
    }

    public void setRegOpt(int regOpt) {
        this.regOpt = regOpt;
    }

    public void setRegFee(int regFee) {
        this.regFee = regFee;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setScoreType(int scoreType) {
        this.scoreType = scoreType;
    }

    public void setPaypalEmail(String paypalEmail) {
        this.paypalEmail = paypalEmail;
    }

    public void setRegistrationOpen(String registrationOpen) {
        this.registrationOpen = registrationOpen;
    }

    public void setRegistrationClose(String registrationClose) {
        this.registrationClose = registrationClose;
    }

    public void setMaxRegistrants(int maxRegistrants) {
        this.maxRegistrants = maxRegistrants;
    }

    public void setWaitingListLimit(int waitingListLimit) {
        this.waitingListLimit = waitingListLimit;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setResetEnduro(int resetEnduro) {
        this.resetEnduro = resetEnduro;
    }

    public int getOneTimeTags() {
        return oneTimeTags;
    }

    public void setOneTimeTags(int oneTimeTags) {
        this.oneTimeTags = oneTimeTags;
    }

    public void setEnableBackupScoring(int enableBackupScoring) {
        this.enableBackupScoring = enableBackupScoring;
    }

    public void setFirstRetrieval(int firstRetrieval) {
        this.firstRetrieval = firstRetrieval;
    }

    public int getValidMembershipReq() {
        return validMembershipReq;
    }

    public void setValidMembershipReq(int validMembershipReq) {
        this.validMembershipReq = validMembershipReq;
    }

    public void setIsMultiReg(int isMultiReg) {
        this.isMultiReg = isMultiReg;
    }
}
