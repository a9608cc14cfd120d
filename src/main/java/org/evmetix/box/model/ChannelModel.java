/*
 * Write-only channel record: an id, a TVG id and a name set through setters, with no getters to
 * read them back.
 */
package org.evmetix.box.model;

public class ChannelModel {

    private int id;
    private String tvgid;
    private String channel_name;

    public void setId(int id) {
        this.id = id;
    }

    public void setTvgid(String tvgid) {
        this.tvgid = tvgid;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }
}
