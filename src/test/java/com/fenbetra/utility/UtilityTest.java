/*
 * Builds tags the way the writers lay them out and checks what Utility.validateTag decodes from
 * them. Permanent tags are a hex number, a year, a flag and a salted MD5 hash cut to 20
 * characters, with a 4-character key appended. One-time tags end in "E" plus a code, and
 * validateTag accepts them only when the code matches the event. A tag in any other layout is
 * refused with an empty participant id.
 */
package com.fenbetra.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbetra.objects.TagValuesBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * validateTag on tags laid out as the writers (Options.3/.7, writeTagsArete) build them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private static final int EVENT = 1234;

    private static String hash(String key) {
        // The salt is prepended before hashing and the result is upper-cased, the same way
        // TagJobsTest builds tags.
        return Utility.generateMD5(Utility.TAG_SALT + key).toUpperCase();
    }

    private static String oneTime(String number, String code) {
        String tag = Utility.toHex(number) + "1" + "EE" + hash(code);
        // Keeps the tag at 24 characters whatever the code length. With code "1234" the prefix is
        // cut to 19 characters and "E1234" is appended.
        return tag.substring(0, 24 - (code.length() + 1)) + "E" + code;
    }

    @Test
    public void permanentTagDecodesAndCanBeRewritten() {
        // A random key shows decoding does not depend on any particular key value.
        String key = Utility.getRandomHexString(4).toUpperCase();
        String tag = (Utility.toHex("123") + "25" + "1" + "FF" + hash(key)).substring(0, 20) + key;

        TagValuesBean tv = Utility.validateTag(tag, 2, EVENT, 0);
        assertTrue(tv.isFenbeTraTag());
        assertFalse(tv.isOneTimeTag());
        assertEquals("123", tv.getParticipantId());
        assertEquals(25, tv.getYear());

        // a writer gives the tag a new number from the read tag's hash and key
        String rewritten = (Utility.toHex("7") + "26" + "1FF" + tv.getFullHash()).substring(0, 20) + tv.getPublicKey();
        assertEquals("7", Utility.validateTag(rewritten.toLowerCase(), 4, EVENT, 0).getParticipantId());
    }

    @Test
    public void oneTimeTagsDependOnTheirEvent() {
        TagValuesBean mine = Utility.validateTag(oneTime("123", String.valueOf(EVENT)), 2, EVENT, 1);
        assertTrue(mine.isFenbeTraTag());
        assertTrue(mine.isOneTimeTag());
        assertEquals("123", mine.getParticipantId());

        // The same layout with code "99" instead of the event number is refused and reports year
        // -3.
        TagValuesBean other = Utility.validateTag(oneTime("123", "99"), 2, EVENT, 1);
        assertFalse(other.isFenbeTraTag());
        assertEquals(-3, other.getYear());

        // Every E in the random part is replaced with 4, so the only E is the marker oneTime
        // places before the code. Appending "DD" makes a 6-character code.
        String code = Utility.getRandomHexString(4).toUpperCase().replaceAll("E", "4") + "DD";
        TagValuesBean blank = Utility.validateTag(oneTime("1", code), 2, EVENT, 1);
        assertTrue(blank.isFenbeTraTag());
        assertTrue(blank.isOneTimeTag());
        // Such a code is accepted as a one-time tag with year -1 and no participant id.
        assertEquals(-1, blank.getYear());
        assertEquals("", blank.getParticipantId());
    }

    @Test
    public void foreignTagIsRejected() {
        // A spaced EPC in another layout is refused and yields an empty participant id.
        TagValuesBean tv = Utility.validateTag("E2 00 34 12 B8 02 01 17 10 12 34 56", 2, EVENT, 0);
        assertFalse(tv.isFenbeTraTag());
        assertEquals("", tv.getParticipantId());
    }
}
