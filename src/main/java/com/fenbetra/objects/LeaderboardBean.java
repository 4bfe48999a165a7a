/*
 * Collects one rider's standing: identity, lap count, placement, the gap to the rider ahead and
 * the total time, held both as display text and as a long. The lap-time list is created with the
 * bean and handed out live by its getter, so callers fill it by adding to the returned list.
 */
package com.fenbetra.objects;

import java.util.ArrayList;

/**
 * One rider's line on the leaderboard: laps, total time, placement and gap to the rider ahead,
 * with the rider's lap times in listScoreChkBean.
 */
public class LeaderboardBean {
    private String tagId;
    private String participantClass;
    private String participantName;
    private String participantNumber;
    /**
     * Text form of the total time; totTimeMlSec holds the numeric value, and nothing here keeps
     * the two in step.
     */
    private String totalRaceTime;
    private String behindBy;
    private String totLapTime;
    private int totLap;
    /**
     * Stays 0 until setPlacement is called; this class does no ranking.
     */
    private int placement;
    private long totTimeMlSec;
    /**
     * Final and never replaced, so every call to getListScoreChkBean returns the same list. There
     * is no setter, so clearing or adding must go through that list.
     */
    private final ArrayList<ScoreCheckTimeBean> listScoreChkBean = new ArrayList<>();

    public ArrayList<ScoreCheckTimeBean> getListScoreChkBean() {
        return listScoreChkBean;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getParticipantClass() {
        return participantClass;
    }

    public void setParticipantClass(String participantClass) {
        this.participantClass = participantClass;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public String getParticipantNumber() {
        return participantNumber;
    }

    public void setParticipantNumber(String participantNumber) {
        this.participantNumber = participantNumber;
    }

    public String getTotalRaceTime() {
        return totalRaceTime;
    }

    public void setTotalRaceTime(String totalRaceTime) {
        this.totalRaceTime = totalRaceTime;
    }

    public String getBehindBy() {
        return behindBy;
    }

    public void setBehindBy(String behindBy) {
        this.behindBy = behindBy;
    }

    public void setTotLapTime(String totLapTime) {
        this.totLapTime = totLapTime;
    }

    public int getTotLap() {
        return totLap;
    }

    public void setTotLap(int totLap) {
        this.totLap = totLap;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public long getTotTimeMlSec() {
        return totTimeMlSec;
    }

    public void setTotTimeMlSec(long totTimeMlSec) {
        this.totTimeMlSec = totTimeMlSec;
    }
}
