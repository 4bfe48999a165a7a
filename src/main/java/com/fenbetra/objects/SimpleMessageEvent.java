/*
 * Immutable pair of a message text and an int type code. The constants name codes 1 to 9, but the
 * constructor accepts any int.
 */
package com.fenbetra.objects;

public class SimpleMessageEvent {
    public static final int SHOW_LOADER = 1;
    public static final int SHOW_ERROR = 2;
    public static final int SHOW_DATA = 3;
    public static final int SHOW_MSG = 4;
    public static final int DIALOG_OK = 5;
    public static final int DIALOG_CLOSE = 6;
    public static final int DIALOG_SCORE_TAGS = 7;
    public static final int DIALOG_CLEAR_TAGS= 8;
    public static final int CLEAR_SCORES= 9;

    public final int messageType;
    public final String message;

    public SimpleMessageEvent(String message, int messageType) {
        this.message = message;
        this.messageType = messageType;
    }

}
