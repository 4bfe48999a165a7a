/*
 * Checks the registrants, events, races and scoring providers by inserting rows through the beans'
 * getContentValues and reading them back through joined URIs into beans with setCursor. setUp
 * stores class 5 ("Pro") in event 9, which the joins for class name, race link and participant
 * classes rely on. addRegistrant and addUser write linked rows, and readOne turns the first row of
 * a cursor into a RegistrantsBean. Each test follows the order the app uses: write, query through
 * the join or queue, serialize with toJSON, and delete.
 */
package com.fenbetra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.EventClassesBean;
import com.fenbetra.objects.RaceClassLinkBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.objects.UserBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rows written and read back through the providers the manifest declares, with the beans and
 * URIs the screens and sync adapters use.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        // Robolectric routes this resolver to the providers the manifest declares.
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        EventClassesBean cls = new EventClassesBean();
        cls.setClassId(5);
        cls.setName("Pro");
        cls.setEventId(9);
        cr.insert(EventsProvider.Classes.CONTENT_URI, cls.getContentValues());
    }

    /**
     * Every registrant is in event 9, class 5, with tag "TAG" plus its number, so number "12" gets
     * "TAG12"; the returned URI ends in the new row id.
     */
    private Uri addRegistrant(int regId, int userId, String number) {
        RegistrantsBean rb = new RegistrantsBean();
        rb.setRegId(regId);
        rb.setUserId(userId);
        rb.setEventId(9);
        rb.setClassId(5);
        rb.setClassName("Pro");
        rb.setNumber(number);
        rb.setTagId("TAG" + number);
        return cr.insert(RegistrantsProvider.Registrants.CONTENT_URI, rb.getContentValues());
    }

    private Uri addUser(int userId) {
        UserBean ub = new UserBean();
        ub.setUserId(userId);
        ub.setFirstName("Ann");
        ub.setLastName("Lee");
        return cr.insert(RegistrantsProvider.Users.CONTENT_URI, ub.getContentValues());
    }

    /**
     * Fails the test when the cursor is empty, fills the bean from the first row, and closes the
     * cursor, so the caller must not use it again.
     */
    private RegistrantsBean readOne(Cursor c) {
        assertTrue(c.moveToFirst());
        RegistrantsBean rb = new RegistrantsBean();
        rb.setCursor(c);
        c.close();
        return rb;
    }

    @Test
    public void registrantReadsBackThroughEachEntityLayout() {
        addUser(7);
        // ContentUris.parseId reads the row id from the last segment of the inserted URI.
        long sqliteId = ContentUris.parseId(addRegistrant(42, 7, "12"));
        ContentValues tag = new ContentValues();
        tag.put("tagId", "TAG12");
        tag.put("userId", 7);
        // This row ties TAG12 to user 7, which is what the tags join below looks up.
        cr.insert(RegistrantsProvider.Tags.CONTENT_URI, tag);

        // registrant screen: entities/<regId> with the entity projection
        RegistrantsBean rb = readOne(cr.query(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "entities/42"),
                RegistrantsProvider.Entities.PROJECTION_ALL, null, null, null));
        // The entity layout keeps the local row id apart from regId 42.
        assertEquals(sqliteId, rb.getSqliteRegId());
        assertEquals("Ann", rb.getFirstName());
        assertEquals("Pro", rb.getClassName());
        // registration list: select * over the join, where userId/classId/eventId repeat
        rb = readOne(cr.query(RegistrantsProvider.Entities.CONTENT_URI, null, "regId!=-1", null, null));
        // Columns present in more than one joined table must still map to the right values.
        assertEquals(7, rb.getUserId());
        assertEquals(5, rb.getClassId());
        assertEquals("TAG12", rb.getTagId());
        assertEquals("Lee", rb.getLastName());
        // verify station: a tag's owner
        rb = readOne(cr.query(RegistrantsProvider.EntitiesByTags.CONTENT_URI, RegistrantsProvider.EntitiesByTags.PROJECTION_ALL,
                "tags.tagId LIKE ?", new String[]{"TAG12"}, null));
        assertEquals(42, rb.getRegId());
        assertEquals("12", rb.getNumber());
    }

    @Test
    public void offlineAddIsQueuedThenDeletedAfterUpload() throws Exception {
        // registrant screen, offline: new user, registrant with localUserId, queue entry
        long userRow = ContentUris.parseId(addUser(-1));
        RegistrantsBean rb = new RegistrantsBean();
        rb.setRegId(-1);
        rb.setUserId(-1);
        rb.setNumber("33");
        rb.setLocalUserId((int) userRow);
        Uri uri = cr.insert(RegistrantsProvider.Registrants.CONTENT_URI, rb.getContentValues());
        DataSyncBean dsb = new DataSyncBean();
        dsb.setEventId(9);
        dsb.setAdded(1);
        dsb.setTableName("registeredParticipants");
        // The queue refers to the registrant by its local row id.
        dsb.setRowId(ContentUris.parseId(uri));
        cr.insert(RegistrantsProvider.Syncs.CONTENT_URI, dsb.getContentValues());

        // sync adapter: read the queue, its registrant and user, build the upload
        Cursor c = cr.query(RegistrantsProvider.Syncs.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        DataSyncBean queued = new DataSyncBean();
        queued.setCursor(c);
        c.close();
        // setAdded(1) makes the entry serialize with method "add".
        JSONObject entry = queued.toJSON();
        assertEquals("add", entry.getString("method"));
        // The rowId from the JSON is used as a selection argument to find the queued registrant.
        String[] row = {entry.getString("rowId")};
        RegistrantsBean stored = readOne(cr.query(RegistrantsProvider.Registrants.CONTENT_URI, null, "sqliteRegId=?", row, null));
        assertEquals("33", stored.toJSON().getString("number"));
        c = cr.query(RegistrantsProvider.Users.CONTENT_URI, null, "id=?", new String[]{String.valueOf(stored.getLocalUserId())}, null);
        assertTrue(c.moveToFirst());
        UserBean user = new UserBean();
        user.setCursor(c);
        c.close();
        assertEquals("Ann", user.toJSON().getString("firstName"));

        // after the server accepted it: the added row and the queue are removed
        assertEquals(1, cr.delete(RegistrantsProvider.Registrants.CONTENT_URI, "sqliteRegId=?", row));
        assertEquals(1, cr.delete(RegistrantsProvider.Syncs.CONTENT_URI, null, null));
    }

    @Test
    public void raceClassLinkJoinsItsClass() {
        // Links race 3 to class 5; the joined query must return that class's id and name from the
        // classes table.
        RaceClassLinkBean link = new RaceClassLinkBean();
        link.setRaceClassLinkId(1);
        link.setRaceId(3);
        link.setRaceClassesId(5);
        cr.insert(RacesProvider.RaceClassLink.CONTENT_URI, link.getContentValues());

        Cursor c = cr.query(RacesProvider.RaceClassLink.CONTENT_URI, RacesProvider.RaceClassLink.PROJECTION_ALL,
                "racesId = ?", new String[]{"3"}, "classes.name ASC");
        assertTrue(c.moveToFirst());
        EventClassesBean cls = new EventClassesBean();
        cls.setCursor(c);
        c.close();
        assertEquals(5, cls.getClassId());
        assertEquals("Pro", cls.getName());
    }

    @Test
    public void scoreJoinsItsRiderAndUploadsRiderAndNumber() throws Exception {
        addUser(7);
        addRegistrant(42, 7, "12");
        ScoresBean score = new ScoresBean();
        // The riderId equals the registrant's tag from addRegistrant, so the scoring join reaches
        // user 7's first name.
        score.setRiderId("TAG12");
        score.setNumber("12");
        score.setClassId(5);
        score.setRaceId(3);
        score.setCheckNumber(2);
        score.setCheckTime("10:00:00");
        score.setCheckType("out");
        cr.insert(ScoringProvider.CONTENT_URI, score.getContentValues());

        Cursor c = cr.query(ScoringProvider.ScoringEntities.CONTENT_URI, ScoringProvider.ScoringEntities.PROJECTION_ALL,
                "scores.raceId==?", new String[]{"3"}, "_id DESC");
        assertTrue(c.moveToFirst());
        assertEquals("Ann", c.getString(c.getColumnIndex("firstName")));
        c.close();

        // scores sync: the upload keeps the tag (riderId) besides the number
        c = cr.query(ScoringProvider.CONTENT_URI, null, "posted=0", null, null);
        assertTrue(c.moveToFirst());
        ScoresBean stored = new ScoresBean();
        stored.setCursor(c);
        c.close();
        JSONObject json = stored.toJSON();
        assertEquals("TAG12", json.getString("riderId"));
        assertEquals("12", json.getString("number"));
    }

    @Test
    public void scoringGroupIsDeletedByItsOwnId() {
        // Group 7 belongs to event 1 and group 8 to event 7, so "scoringGroups/7" could match
        // group 7 by id or group 8 by eventsId; only group 8 may remain.
        for (int[] g : new int[][]{{7, 1}, {8, 7}}) {
            ContentValues v = new ContentValues();
            v.put("id", g[0]);
            v.put("eventsId", g[1]);
            cr.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), v);
        }
        cr.delete(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups/7"), null, null);

        Cursor c = cr.query(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(8, c.getInt(c.getColumnIndex("id")));
        c.close();
    }
    @Test
    public void anItemDeleteRemovesOnlyThatClass() {
        EventClassesBean other = new EventClassesBean();
        other.setClassId(6);
        other.setName("Vet");
        other.setEventId(9);
        cr.insert(EventsProvider.Classes.CONTENT_URI, other.getContentValues());
        // Deleting ".../5" has to remove the class whose classId is 5 and leave class 6 of the
        // same event.
        cr.delete(Uri.withAppendedPath(EventsProvider.Classes.CONTENT_URI, "5"), null, null);

        Cursor c = cr.query(EventsProvider.Classes.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(6, c.getInt(c.getColumnIndex("classId")));
        c.close();
    }

    @Test
    public void participantClassesListEachGroupedRidersClassAndNumber() {
        addRegistrant(42, 7, "12");
        ContentValues tag = new ContentValues();
        tag.put("tagId", "TAG12");
        tag.put("userId", 7);
        cr.insert(RegistrantsProvider.Tags.CONTENT_URI, tag);
        ContentValues group = new ContentValues();
        group.put("id", 1);
        cr.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroups"), group);
        ContentValues member = new ContentValues();
        // Links group 1 to registered participant 42.
        member.put("scoringGroupId", 1);
        member.put("registeredParticipantsId", 42);
        cr.insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "scoringGroupParticipant"), member);

        Cursor c = cr.query(RegistrantsProvider.ParticipantClasss.CONTENT_URI,
                RegistrantsProvider.ParticipantClasss.PROJECTION_ALL, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 0 is the rider's class id and column 1 the race number, by position in
        // PROJECTION_ALL.
        assertEquals(5, c.getInt(0));
        assertEquals("12", c.getString(1));
        c.close();
    }
}
