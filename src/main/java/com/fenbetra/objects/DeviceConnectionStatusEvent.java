package com.fenbetra.objects;

/**
 * Connection state posted by the reader services: a text, a status code (4 ready, 5 to 7 failed)
 * and an alert level for the status banner (0 disconnected, 1 connected, 2 connected and busy).
 */
public class DeviceConnectionStatusEvent {
    public final String message;
    public final int status;
    public final int alertLevel;

    public DeviceConnectionStatusEvent(String message, int status, int alertLevel) {
        this.message = message;
        this.status = status;
        this.alertLevel = alertLevel;
    }
}
