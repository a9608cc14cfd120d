/*
 * One EPG programme as DatabaseHelper reads it: a title plus start and end times kept as the
 * EPG-format UTC strings that Utils compares and formats.
 */
package org.evmetix.box.model;

public class ProgramModel {

    private String title;
    private String start_time;
    private String end_time;

    public ProgramModel(String title, String start_time, String end_time) {
        this.title = title;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public String getTitle() {
        return title;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}
