/*
 * Moves a user between the server's JSON and a users database row. setObj and toJSON cover all
 * twenty-five fields, while setCursor and getContentValues cover only the thirteen users columns,
 * userId included. The contact, series, membership and organization fields keep their current
 * values when a row is read. In a new bean filled only from a row, those string fields are null
 * and toJSON leaves them out, while membershipLife is sent as 0. In a server object the id travels
 * under "id"; in the row it is under "userId".
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account. The users table keeps the name, contact and address columns; the membership,
 * series and preference fields come only from the server's "user" object (setObj).
 */
public class UserBean {
    /**
     * setObj takes this from "id" (0 when the key is missing or null), and setCursor takes it from
     * the userId column.
     */
    private int userId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String address;
    private String country;
    private String state;
    private String city;
    private String zip;
    private String phone;
    private String birthday;
    private String image;
    /**
     * Stored as text from the server or the row; nothing here compares or parses it.
     */
    private String updated;
    /**
     * This field and all the fields after it have no users column; only setObj, the setters and
     * toJSON reach them.
     */
    private String contactName;
    private String contactPhone;
    private String localSeries;
    private String localSeriesNumber;
    private String sponsors;
    private String raceClass;
    private String brand;
    private String membershipNumber;
    private String membershipExpiry;
    private String membershipRaceNb;
    /**
     * Has a getter but no setter, so only setObj can give it a value.
     */
    private String organizationName;
    /**
     * An int, so setObj's optInt gives 0 when the key is missing or null, and toJSON always sends
     * it.
     */
    private int membershipLife;

    /**
     * Fills from the server's "user" object, where "id" is the user id. Missing or null keys
     * give "".
     */
    public void setObj(JSONObject obj) {
        // Replaces every string field, with a missing or null key giving "", so calling this after
        // setCursor overwrites the row's values too. A numeric string id such as "17" still gives
        // 17.
        userId = obj.optInt("id");
        firstName = str(obj, "firstName");
        lastName = str(obj, "lastName");
        emailAddress = str(obj, "emailAddress");
        address = str(obj, "address");
        country = str(obj, "country");
        state = str(obj, "state");
        city = str(obj, "city");
        zip = str(obj, "zip");
        phone = str(obj, "phone");
        birthday = str(obj, "birthday");
        image = str(obj, "image");
        updated = str(obj, "updated");
        contactName = str(obj, "contactName");
        contactPhone = str(obj, "contactPhone");
        localSeries = str(obj, "localSeries");
        localSeriesNumber = str(obj, "localSeriesNumber");
        sponsors = str(obj, "sponsors");
        raceClass = str(obj, "raceClass");
        brand = str(obj, "brand");
        membershipNumber = str(obj, "membershipNumber");
        membershipExpiry = str(obj, "membershipExpiry");
        membershipRaceNb = str(obj, "membershipRaceNb");
        organizationName = str(obj, "organizationName");
        membershipLife = obj.optInt("membershipLife");
    }

    /**
     * Same rule as the helper in RegistrantsBean: a missing key and JSON null both give "", and
     * any other value gives its text form.
     */
    private static String str(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key);
    }

    /**
     * Reads a users row.
     */
    public void setCursor(Cursor c) {
        // Uses getColumnIndex, so all thirteen columns must be in the projection and the cursor
        // must be on a row. Unlike RegistrantsBean.setCursor, this method never falls back to the
        // old value.
        userId = c.getInt(c.getColumnIndex("userId"));
        firstName = c.getString(c.getColumnIndex("firstName"));
        lastName = c.getString(c.getColumnIndex("lastName"));
        emailAddress = c.getString(c.getColumnIndex("emailAddress"));
        address = c.getString(c.getColumnIndex("address"));
        country = c.getString(c.getColumnIndex("country"));
        state = c.getString(c.getColumnIndex("state"));
        city = c.getString(c.getColumnIndex("city"));
        zip = c.getString(c.getColumnIndex("zip"));
        phone = c.getString(c.getColumnIndex("phone"));
        birthday = c.getString(c.getColumnIndex("birthday"));
        image = c.getString(c.getColumnIndex("image"));
        updated = c.getString(c.getColumnIndex("updated"));
    }

    /**
     * Values of the users columns; the local id is left to the database.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Mirrors setCursor's thirteen columns, so a row written from here and read back fills the
        // same fields.
        cv.put("userId", userId);
        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("emailAddress", emailAddress);
        cv.put("address", address);
        cv.put("country", country);
        cv.put("state", state);
        cv.put("city", city);
        cv.put("zip", zip);
        cv.put("phone", phone);
        cv.put("birthday", birthday);
        cv.put("image", image);
        cv.put("updated", updated);
        return cv;
    }

    /**
     * The user as the server takes it, with the user id under "id". Null fields are left out.
     */
    public JSONObject toJSON() {
        // Builds a new object on each call with all twenty-five fields. The ints are always
        // present, and put with a null string removes that key instead of storing JSON null.
        JSONObject ret = new JSONObject();
        try {
            // The id goes under "id", the key setObj reads, so toJSON followed by setObj on
            // another bean keeps the same userId. Any string field left out here comes back as "".
            ret.put("id", userId);
            ret.put("firstName", firstName);
            ret.put("lastName", lastName);
            ret.put("emailAddress", emailAddress);
            ret.put("address", address);
            ret.put("country", country);
            ret.put("state", state);
            ret.put("city", city);
            ret.put("zip", zip);
            ret.put("phone", phone);
            ret.put("birthday", birthday);
            ret.put("image", image);
            ret.put("updated", updated);
            ret.put("contactName", contactName);
            ret.put("contactPhone", contactPhone);
            ret.put("localSeries", localSeries);
            ret.put("localSeriesNumber", localSeriesNumber);
            ret.put("sponsors", sponsors);
            ret.put("raceClass", raceClass);
            ret.put("brand", brand);
            ret.put("membershipNumber", membershipNumber);
            ret.put("membershipExpiry", membershipExpiry);
            ret.put("membershipRaceNb", membershipRaceNb);
            ret.put("organizationName", organizationName);
            ret.put("membershipLife", membershipLife);
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the fields added so far are returned.
            e.printStackTrace();
        }
        return ret;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getLocalSeries() {
        return localSeries;
    }

    public void setLocalSeries(String localSeries) {
        this.localSeries = localSeries;
    }

    public String getLocalSeriesNumber() {
        return localSeriesNumber;
    }

    public void setLocalSeriesNumber(String localSeriesNumber) {
        this.localSeriesNumber = localSeriesNumber;
    }

    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    public String getRaceClass() {
        return raceClass;
    }

    public void setRaceClass(String raceClass) {
        this.raceClass = raceClass;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }

    public String getMembershipExpiry() {
        return membershipExpiry;
    }

    public void setMembershipExpiry(String membershipExpiry) {
        this.membershipExpiry = membershipExpiry;
    }

    public String getMembershipRaceNb() {
        return membershipRaceNb;
    }

    public void setMembershipRaceNb(String membershipRaceNb) {
        this.membershipRaceNb = membershipRaceNb;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Returns 0 unless setObj or setMembershipLife has set another value.
     */
    public int getMembershipLife() {
        return membershipLife;
    }

    public void setMembershipLife(int membershipLife) {
        this.membershipLife = membershipLife;
    }
}
