/*
 * Plain holder with public fields and matching accessors. Until set, fields hold Java defaults:
 * null strings, 0 ints and false booleans. getParticipantId is the only accessor that changes the
 * value it returns.
 */
package com.fenbetra.objects;

/**
 * Values decoded from or written to a tag. isFenbeTraTag has two pairs of accessors that read and
 * write the same field.
 */
public class TagValuesBean {

    public String tagId;
    public int year;
    public String participantId;
    public String publicKey;
    public String hash;
    public String fullHash;
    public boolean oneTimeTag;
    public boolean isFenbeTraTag;
    public int eventId;
    public int typeFlag;
    public int isWritten;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }


    public int getIsWritten() {
        return isWritten;
    }

    public void setIsWritten(int isWritten) {
        this.isWritten = isWritten;
    }

    public boolean isFenbeTraTag() {
        return isFenbeTraTag;
    }

    public void setFenbeTraTag(boolean fenbeTraTag) {
        isFenbeTraTag = fenbeTraTag;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Returns an upper-cased copy, so "ab12" reads as "AB12" while the field keeps "ab12". A null
     * participantId throws NullPointerException here.
     */
    public String getParticipantId() {
        return participantId.toUpperCase();
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public boolean getIsFenbeTraTag() {
        return isFenbeTraTag;
    }

    public void setIsFenbeTraTag(boolean isFenbeTraTag) {
        this.isFenbeTraTag = isFenbeTraTag;
    }

    public int getTypeFlag() {
        return typeFlag;
    }

    public void setTypeFlag(int typeFlag) {
        this.typeFlag = typeFlag;
    }

    public String getFullHash() {
        return fullHash;
    }

    public void setFullHash(String fullHash) {
        this.fullHash = fullHash;
    }

    public boolean isOneTimeTag() {
        return oneTimeTag;
    }

    public void setOneTimeTag(boolean oneTimeTag) {
        this.oneTimeTag = oneTimeTag;
    }


}
