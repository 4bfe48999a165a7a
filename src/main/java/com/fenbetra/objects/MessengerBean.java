package com.fenbetra.objects;

/**
 * One message on the messenger screen with the time it was created.
 */
public class MessengerBean {
    private String created;
    private String message;

    public MessengerBean(String created, String message) {
        this.created = created;
        this.message = message;
    }

    public String getCreated() {
        return created;
    }

    public String getMessage() {
        return message;
    }
}
