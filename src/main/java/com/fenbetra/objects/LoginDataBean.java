/*
 * Holds the fields of a server login reply. Only errorMessage, isError and token can be read back;
 * deviceId, id and userId are stored through setters alone.
 */
package com.fenbetra.objects;

/**
 * The server's answer envelope: isError ("false" on success), errorMessage, and the
 * loginDetails (deviceId, id, token, userId).
 */
public class LoginDataBean {
    private String errorMessage;
    /**
     * Kept as a string, so a caller checks for success by comparing text rather than reading a
     * boolean.
     */
    private String isError;
    private String deviceId;
    private String id;
    private String token;
    private String userId;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getIsError() {
        return isError;
    }

    public void setIsError(String isError) {
        this.isError = isError;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
