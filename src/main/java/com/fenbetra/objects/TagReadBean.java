/*
 * Tracks one tag seen by a reader: its raw and text EPC, signal strength, first and last read
 * times, read and missed-read counters, rider number and year. getComparator builds a comparator
 * from the sort keys it is given. decreaseMissedRead counts missedRead down but never below zero.
 */
package com.fenbetra.objects;

import java.util.Comparator;

public class TagReadBean {


    public byte[] epcBytes;
    public int rssi;
    public String epc;
    public int tagType=1;
    public boolean isFenbeTra;
    public String firstRead;
    public String lastRead;
    public int readCount;
    public String yearWritten="16";
    public String riderNumber;
    public int missedRead=0;


    /**
     * Repeats the field initializers, so a new instance always starts with zero counts and tagType
     * 1.
     */
    public TagReadBean() {
        readCount=0;
        missedRead=0;
        tagType=1;
    }

    /**
     * Writes the same field as setIsFenbeTra.
     */
    public void setFenbeTra(boolean isLaps) {            this.isFenbeTra =isLaps  ; }

    public String getFirstRead() {
        return firstRead;
    }

    public void setFirstRead(String firstRead) {
        this.firstRead = firstRead;
    }

    public String getLastRead() {
        return lastRead;
    }

    public void setLastRead(String lastRead) {
        this.lastRead = lastRead;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getMissedRead() {
        return missedRead;
    }

    public void setMissedRead(int missedRead) {
        this.missedRead = missedRead;
    }

    public byte[] getEpcBytes() {
        return epcBytes;
    }

    public void setEpcBytes(byte[] epcBytes) {
        this.epcBytes = epcBytes;
    }

    public String getRiderNumber() {
        return riderNumber;
    }

    public void setRiderNumber(String riderNumber) {
        this.riderNumber = riderNumber;
    }

    public String getYearWritten() {
        return yearWritten;
    }

    public void setYearWritten(String yearWritten) {
        this.yearWritten = yearWritten;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getEpc() {

        return epc;
    }

    public void setEpc(String epc) {

        // Trims surrounding whitespace before storing, so a null epc throws NullPointerException.
        this.epc = epc.trim();
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public boolean isFenbeTra() {
        return isFenbeTra;
    }

    public void setIsFenbeTra(boolean value) {
        isFenbeTra=value;
    }

    /**
     * Only the first sort key decides, because the loop returns on its first pass.
     * getComparator(RSSI, RIDER_NUMBER) orders by rssi alone, and ties compare as 0. With no keys,
     * every pair compares as 0.
     */
    public static Comparator<TagReadBean> getComparator(SortParameter... sortParameters) {
        return new TagComparator(sortParameters);
    }

    private static class TagComparator implements Comparator<TagReadBean> {
        private SortParameter[] parameters;

        private TagComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(TagReadBean o1, TagReadBean o2) {
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case RIDER_NUMBER:
                        // Case-insensitive, so "a12" and "A12" tie; a null rider number on either
                        // side throws.
                        return (o1.getRiderNumber().compareToIgnoreCase(o2.getRiderNumber()));
                    case RSSI:
                        // strongest signal first
                        return Integer.valueOf(o2.getRssi()).compareTo(Integer.valueOf(o1.getRssi()));
                }
            }
            return 0;
        }
    }

    public enum SortParameter {
        RSSI, RIDER_NUMBER
    }

    public void decreaseMissedRead() {
      if(this.missedRead>0){
          this.missedRead--;
      }
    }
}
