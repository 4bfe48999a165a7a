/*
 * Plain holder for one discovered reader's address, name, MAC, version and port, all kept as
 * strings with no checks.
 */
package com.fenbetra.objects;

/**
 * A fixed reader found on the network, as listed by the reader search.
 */
public class AlienBean {
    /**
     * Every field stays null until its setter runs, and the port is kept as text, not as a number.
     */
    private String readerAddress;
    private String readerName;
    private String readerMac;
    private String readerVersion;
    private String readerPort;

    public String getReaderAddress() {
        return readerAddress;
    }

    public void setReaderAddress(String readerAddress) {
        this.readerAddress = readerAddress;
    }

    public String getReaderName() {
        return readerName;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    public String getReaderMac() {
        return readerMac;
    }

    public void setReaderMac(String readerMac) {
        this.readerMac = readerMac;
    }

    public String getReaderVersion() {
        return readerVersion;
    }

    public void setReaderVersion(String readerVersion) {
        this.readerVersion = readerVersion;
    }

    public String getReaderPort() {
        return readerPort;
    }

    public void setReaderPort(String readerPort) {
        this.readerPort = readerPort;
    }
}
