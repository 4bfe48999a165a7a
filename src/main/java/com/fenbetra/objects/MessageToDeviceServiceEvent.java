package com.fenbetra.objects;

/**
 * A command from a screen to the reader services; message is the command code the services
 * switch on. A write (code 3) also carries the tag to write and the new EPC.
 */
public class MessageToDeviceServiceEvent {
    public final int message;
    private TagReadBean selectedTag;
    private String newTagEpc;

    public MessageToDeviceServiceEvent(int message) {
        this.message = message;
    }

    public MessageToDeviceServiceEvent(int message, TagReadBean selectedTag, String newTagEpc) {
        this.message = message;
        this.selectedTag = selectedTag;
        this.newTagEpc = newTagEpc;
    }

    public TagReadBean getSelectedTag() {
        return selectedTag;
    }

    public String getNewTagEpc() {
        return newTagEpc;
    }
}
