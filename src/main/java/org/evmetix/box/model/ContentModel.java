/*
 * Read-only live content record: id, TVG id and channel name, exposed through getters only.
 */
package org.evmetix.box.model;

public class ContentModel {

    private int id;
    private String tvg_id;
    private String channelName;

    public int getId() {
        return id;
    }

    public String getTvg_id() {
        return tvg_id;
    }

    public String getChannelName() {
        return channelName;
    }
}
