/*
 * Holds one scanned tag with its check number and time, plus a rider number and class that start
 * as "" and -1 and are set later. equals and hashCode use only tagId and checkNumber, so two reads
 * of the same tag at the same check count as one entry in a hash set even when their time, number
 * or class differ. displayFormatTag is a static helper that builds a display string from fixed
 * character positions of a tag id.
 */
package com.fenbetra.objects;

public class TagBean {
    String tagId;
    int tagType=1;
    String number="";
    int classId=-1;
    int checkNumber;
    String checkTime;

    /**
     * scannedType is stored as checkNumber and timeStamp as checkTime.
     */
    public TagBean(String tagId, int scannedType, String timeStamp) {
        this.tagId=tagId;
        this.checkNumber=scannedType;
        this.checkTime=timeStamp;
        this.number="";
        this.classId=-1;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    /**
     * Joins characters 0–2, 3–5 and 20–23 with dashes, so a 24-character id "ABCDEF" + 14 chars +
     * "WXYZ" gives "ABC-DEF-WXYZ". An id shorter than 24 characters or a null id throws inside the
     * try, and the method returns "".
     */
    public static String displayFormatTag(String tagId){
        String ret="";

        try {
            String classNo=tagId.substring(0,3);
            String frameNo=tagId.substring(3,6);
            String yearNo=tagId.substring(20,24);

            ret =  classNo+"-"+frameNo+"-"+yearNo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // A null tagId hashes as 0, so for example tagId null with checkNumber 2 gives 2.
        return 31 * (tagId == null ? 0 : tagId.hashCode()) + checkNumber;
    }

    /**
     * hashCode is built from the same fields, so equal tags land in the same hash bucket. Both this
     * tagId and the other one must be non-null.
     */
    @Override
    public boolean equals(Object obj) {

        boolean ret = false;
        if (obj == null  || obj.getClass() != this.getClass()) {
            return false;
        }

        TagBean ob = (TagBean) obj;

        if (this.tagId.equals(ob.getTagId())
                && this.checkNumber == ob.getCheckNumber() ) {
                ret = true;
            }


        return ret;
    }

}
