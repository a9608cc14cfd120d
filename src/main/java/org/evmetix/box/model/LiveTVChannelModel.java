/*
 * Read-only live channel record: id, TVG id and name, as held in the shared channel list.
 */
package org.evmetix.box.model;

public class LiveTVChannelModel {

    private int id;
    private String tvg_id;
    private String name;

    public int getId() {
        return id;
    }

    public String getTvg_id() {
        return tvg_id;
    }

    public String getName() {
        return name;
    }
}
