/*
 * Moves one registration between three forms: a database cursor row, the server's JSON, and
 * ContentValues or JSON for writing back. setCursor reads by column name and keeps a field's
 * current value when its column is absent or null, so it can take rows of different shapes and can
 * be layered over a bean that is already filled. setObj fills the registration from the server's
 * object and setUserObj fills the name and contact fields. getContentValues gives the registrants
 * columns, and toJSON builds the server object from those same values, so neither output includes
 * the name and contact fields.
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A registration of a user for an event (registrants table) with the user's name and contact
 * fields. sqliteRegId is the local row id; regId is the server's id (-1 until the server has it).
 * localUserId is the local users row of a user added offline, -1 when there is none.
 */
public class RegistrantsBean {
    /**
     * Set only by setCursor and returned by getSqliteRegId; it has no setter, and getContentValues
     * leaves it out.
     */
    private int sqliteRegId;
    /**
     * A new bean starts at 0 here; it holds -1 only if a caller sets it so. setObj replaces it
     * with the server's "id", or 0 when that key is missing or null.
     */
    private int regId;
    private int userId;
    private int eventId;
    private String tagId;
    private String clubName;
    private int classId;
    private String className;
    private String number;
    private String amaNumber;
    private String amaExpiration;
    private String seriesNumber;
    private String brand;
    private String emergencyPOC;
    private String pocPhone;
    private String comments;
    private String sponsors;
    private String createdDate;
    private String token;
    private String notes;
    private int waitingForGroup;
    private String preferredRow;
    private String preapprovedPaypal;
    private String buddiesArray;
    private int waitingList;
    private String feesArray;
    private int needRefund;
    private int tagWritten;
    private int inPayment;
    /**
     * setObj gives this the only non-zero default: a missing or null registeredBy becomes -1,
     * while every other int key becomes 0.
     */
    private int registeredBy;
    private int forceNumberChange;
    private String updated;
    private String status;
    private int processing;
    private String vehicle;
    /**
     * Starts at -1. setCursor keeps -1 when the projection has no localUserId column or the column
     * is null, and setObj never changes it.
     */
    private int localUserId = -1;
    /**
     * The five name and contact fields from here on come from setUserObj or a joined cursor row.
     * They have getters only and are not among the registrants columns.
     */
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phone;
    private String birthday;

    /**
     * Reads the current row by column name, so it serves the plain registrants rows, the
     * entities and entitiesByTags projections and "select *" joins alike. Absent or null columns
     * keep the field's value; where a join repeats a name (userId, eventId, classId, updated) the
     * first column, the registration's, is taken.
     */
    public void setCursor(Cursor c) {
        // Each call to num or str rescans the column names, so a row with forty columns costs up
        // to forty comparisons per field. On a new bean, a missing column leaves the Java default:
        // 0 for ints, null for strings, and -1 for localUserId.
        sqliteRegId = num(c, "sqliteRegId", sqliteRegId);
        regId = num(c, "regId", regId);
        userId = num(c, "userId", userId);
        eventId = num(c, "eventId", eventId);
        tagId = str(c, "tagId", tagId);
        clubName = str(c, "clubName", clubName);
        classId = num(c, "classId", classId);
        className = str(c, "className", className);
        number = str(c, "number", number);
        amaNumber = str(c, "amaNumber", amaNumber);
        amaExpiration = str(c, "amaExpiration", amaExpiration);
        seriesNumber = str(c, "seriesNumber", seriesNumber);
        brand = str(c, "brand", brand);
        emergencyPOC = str(c, "emergencyPOC", emergencyPOC);
        pocPhone = str(c, "pocPhone", pocPhone);
        comments = str(c, "comments", comments);
        sponsors = str(c, "sponsors", sponsors);
        createdDate = str(c, "createdDate", createdDate);
        token = str(c, "token", token);
        notes = str(c, "notes", notes);
        waitingForGroup = num(c, "waitingForGroup", waitingForGroup);
        preferredRow = str(c, "preferredRow", preferredRow);
        preapprovedPaypal = str(c, "preapprovedPaypal", preapprovedPaypal);
        buddiesArray = str(c, "buddiesArray", buddiesArray);
        waitingList = num(c, "waitingList", waitingList);
        feesArray = str(c, "feesArray", feesArray);
        needRefund = num(c, "needRefund", needRefund);
        tagWritten = num(c, "tagWritten", tagWritten);
        inPayment = num(c, "inPayment", inPayment);
        registeredBy = num(c, "registeredBy", registeredBy);
        forceNumberChange = num(c, "forceNumberChange", forceNumberChange);
        updated = str(c, "updated", updated);
        status = str(c, "status", status);
        processing = num(c, "processing", processing);
        vehicle = str(c, "vehicle", vehicle);
        localUserId = num(c, "localUserId", localUserId);
        firstName = str(c, "firstName", firstName);
        lastName = str(c, "lastName", lastName);
        emailAddress = str(c, "emailAddress", emailAddress);
        phone = str(c, "phone", phone);
        birthday = str(c, "birthday", birthday);
    }

    /**
     * Returns the index of the first column whose name matches exactly, with case mattering. It
     * returns -1 when there is no such column or when its value on the current row is null;
     * treating null like absence is what lets num and str keep the old value.
     */
    private static int column(Cursor c, String name) {
        String[] names = c.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return c.isNull(i) ? -1 : i;
            }
        }
        return -1;
    }

    /**
     * Falls back to value when column returns -1; for example, a join whose regId is null leaves
     * regId as it was before the call.
     */
    private static int num(Cursor c, String name, int value) {
        int i = column(c, name);
        return i < 0 ? value : c.getInt(i);
    }

    /**
     * Same fallback as num. A column that is present but holds empty text is still taken, so ""
     * replaces the old value.
     */
    private static String str(Cursor c, String name, String value) {
        int i = column(c, name);
        return i < 0 ? value : c.getString(i);
    }

    /**
     * Fills from the server's "registration" object, where "id" is regId. A null registeredBy
     * gives -1, other null or missing texts "".
     */
    public void setObj(JSONObject obj) {
        // optInt gives 0 for a missing or null key and converts a numeric string, so "id": "42"
        // sets regId to 42. This method does not touch sqliteRegId, localUserId or the name
        // fields.
        regId = obj.optInt("id");
        userId = obj.optInt("userId");
        eventId = obj.optInt("eventId");
        // Unlike setCursor, this overwrites every string field: a missing or null key gives ""
        // rather than keeping the old value.
        tagId = str(obj, "tagId");
        clubName = str(obj, "clubName");
        classId = obj.optInt("classId");
        className = str(obj, "className");
        number = str(obj, "number");
        amaNumber = str(obj, "amaNumber");
        amaExpiration = str(obj, "amaExpiration");
        seriesNumber = str(obj, "seriesNumber");
        brand = str(obj, "brand");
        emergencyPOC = str(obj, "emergencyPOC");
        pocPhone = str(obj, "pocPhone");
        comments = str(obj, "comments");
        sponsors = str(obj, "sponsors");
        createdDate = str(obj, "createdDate");
        token = str(obj, "token");
        notes = str(obj, "notes");
        waitingForGroup = obj.optInt("waitingForGroup");
        preferredRow = str(obj, "preferredRow");
        preapprovedPaypal = str(obj, "preapprovedPaypal");
        buddiesArray = str(obj, "buddiesArray");
        waitingList = obj.optInt("waitingList");
        feesArray = str(obj, "feesArray");
        needRefund = obj.optInt("needRefund");
        tagWritten = obj.optInt("tagWritten");
        inPayment = obj.optInt("inPayment");
        registeredBy = obj.optInt("registeredBy", -1);
        forceNumberChange = obj.optInt("forceNumberChange");
        updated = str(obj, "updated");
        status = str(obj, "status");
        processing = obj.optInt("processing");
        vehicle = str(obj, "vehicle");
    }

    /**
     * Fills the name and contact fields from the server's "user" object.
     */
    public void setUserObj(JSONObject obj) {
        firstName = str(obj, "firstName");
        lastName = str(obj, "lastName");
        emailAddress = str(obj, "emailAddress");
        phone = str(obj, "phone");
        birthday = str(obj, "birthday");
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give "". Any other value
     * comes back as text; for example, 7 becomes "7".
     */
    private static String str(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key);
    }

    /**
     * Values of the registrants columns; sqliteRegId is left to the database.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // sqliteRegId is never put, so an insert leaves the local row id to the database. Null
        // strings are put as null column values.
        cv.put("regId", regId);
        cv.put("userId", userId);
        cv.put("eventId", eventId);
        cv.put("tagId", tagId);
        cv.put("clubName", clubName);
        cv.put("classId", classId);
        cv.put("className", className);
        cv.put("number", number);
        cv.put("amaNumber", amaNumber);
        cv.put("amaExpiration", amaExpiration);
        cv.put("seriesNumber", seriesNumber);
        cv.put("brand", brand);
        cv.put("emergencyPOC", emergencyPOC);
        cv.put("pocPhone", pocPhone);
        cv.put("comments", comments);
        cv.put("sponsors", sponsors);
        cv.put("createdDate", createdDate);
        cv.put("token", token);
        cv.put("notes", notes);
        cv.put("waitingForGroup", waitingForGroup);
        cv.put("preferredRow", preferredRow);
        cv.put("preapprovedPaypal", preapprovedPaypal);
        cv.put("buddiesArray", buddiesArray);
        cv.put("waitingList", waitingList);
        cv.put("feesArray", feesArray);
        cv.put("needRefund", needRefund);
        cv.put("tagWritten", tagWritten);
        cv.put("inPayment", inPayment);
        cv.put("registeredBy", registeredBy);
        cv.put("forceNumberChange", forceNumberChange);
        cv.put("updated", updated);
        cv.put("status", status);
        cv.put("processing", processing);
        cv.put("vehicle", vehicle);
        // The only local-only column; toJSON removes it again before building the server object.
        cv.put("localUserId", localUserId);
        return cv;
    }

    /**
     * The registration as the server takes it: the registrants columns with regId under "id",
     * without the local localUserId. Null fields are left out.
     */
    public JSONObject toJSON() {
        // Starts from getContentValues, so the server object has the same keys as the row apart
        // from the two changes below.
        JSONObject ret = new JSONObject();
        ContentValues cv = getContentValues();
        // Leaves 34 keys for the loop, one for each registrants column except localUserId.
        cv.remove("localUserId");
        try {
            for (String key : cv.keySet()) {
                // Renames regId to id, the key setObj reads, so an object built here and read back
                // with setObj keeps the same regId.
                ret.put(key.equals("regId") ? "id" : key, cv.get(key));
            }
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the keys added so far are returned.
            e.printStackTrace();
        }
        return ret;
    }

    public int getSqliteRegId() {
        return sqliteRegId;
    }

    public int getRegId() {
        return regId;
    }

    public void setRegId(int regId) {
        this.regId = regId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAmaNumber() {
        return amaNumber;
    }

    public void setAmaNumber(String amaNumber) {
        this.amaNumber = amaNumber;
    }

    public String getAmaExpiration() {
        return amaExpiration;
    }

    public void setAmaExpiration(String amaExpiration) {
        this.amaExpiration = amaExpiration;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getEmergencyPOC() {
        return emergencyPOC;
    }

    public void setEmergencyPOC(String emergencyPOC) {
        this.emergencyPOC = emergencyPOC;
    }

    public String getPocPhone() {
        return pocPhone;
    }

    public void setPocPhone(String pocPhone) {
        this.pocPhone = pocPhone;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    public String getToken() {
        return token;
    }

    public String getPreferredRow() {
        return preferredRow;
    }

    public void setPreferredRow(String preferredRow) {
        this.preferredRow = preferredRow;
    }

    public int getWaitingList() {
        return waitingList;
    }

    public int getTagWritten() {
        return tagWritten;
    }

    public void setTagWritten(int tagWritten) {
        this.tagWritten = tagWritten;
    }

    public int getInPayment() {
        return inPayment;
    }

    public void setForceNumberChange(int forceNumberChange) {
        this.forceNumberChange = forceNumberChange;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public int getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(int localUserId) {
        this.localUserId = localUserId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getBirthday() {
        return birthday;
    }
}
