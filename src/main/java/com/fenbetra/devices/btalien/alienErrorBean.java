package com.fenbetra.devices.btalien;

import com.fenbetra.utility.Utility;

/**
 * One reply line from the reader, given as hex text of its ASCII bytes (as alienService buffers
 * it). The reader reports failures as lines starting with "Error", e.g. "Error 21: No tag found.".
 */
public class alienErrorBean {

    private final String line;

    public alienErrorBean(String hexLine) {
        line = Utility.hexToString(hexLine);
    }

    public boolean isError() {
        return line.startsWith("Error");
    }

    public String getErrorMessage() {
        return isError() ? line : "";
    }
}
