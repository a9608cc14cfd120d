/*
 * Holds one channel detail value, its path, readable only through a getter.
 */
package org.evmetix.box.model;

public class LiveTVChannelDetailModel {

    private String path;

    public String getPath() {
        return path;
    }
}
