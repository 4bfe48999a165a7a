/*
 * Checks that alienErrorBean, given a reader reply as hex text, flags an error line and returns
 * its message as plain text, and that it does not flag an ordinary read reply.
 */
package com.fenbetra.devices.btalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class alienErrorBeanTest {

    @Test
    public void errorLinesAreToldFromReplies() {
        // "Error 21: No tag found." as the hex text alienService buffers
        alienErrorBean error = new alienErrorBean("4572726F722032313A204E6F2074616720666F756E642E");
        assertTrue(error.isError());
        assertEquals("Error 21: No tag found.", error.getErrorMessage());
        // "G2Read = 00 00 00 00"
        assertFalse(new alienErrorBean("473252656164203D203030203030203030203030").isError());
    }
}
