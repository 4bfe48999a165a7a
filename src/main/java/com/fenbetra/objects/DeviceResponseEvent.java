package com.fenbetra.objects;

import java.util.ArrayList;

/**
 * Posted by the reader services to the screens. messageType: 1 tags read (tagList), 2 no
 * response, 3 tag written, 5 write failure, 6 tags stored on the reader (tagList), 9 reader
 * stopped.
 */
public class DeviceResponseEvent {
    public final int messageType;
    public final String message;
    public final ArrayList<TagReadBean> tagList;

    public DeviceResponseEvent(int messageType, String message, ArrayList<TagReadBean> tagList) {
        this.messageType = messageType;
        this.message = message;
        this.tagList = tagList;
    }
}
