/*
 * Holds a sent report's form fields and attachment details as a stored record, with getters for
 * the fields that are read back. Its save may write twice so that the record id equals the row id;
 * once the ids match, later saves write only once.
 */
package com.garmeria.irib.model;

/**
 * A citizen report that was sent successfully, kept so the user can list, open and remove it.
 */
public class ReportModel extends BaseModel {

    private String title;
    private String body;
    private String fname;
    private String lname;
    private String email;
    private String mobile;
    private String path;
    private String date;
    private String ext;
    private String type;

    /**
     * Empty constructor; every field stays null.
     */
    public ReportModel() {
    }

    /**
     * path is the attachment's content URI as text (null without one), date is epoch
     * milliseconds as text and type is the attachment's MIME type.
     */
    public ReportModel(String title, String body, String fname, String lname, String email, String mobile, String path, String date, String ext, String type) {
        this.title = title;
        this.body = body;
        this.fname = fname;
        this.lname = lname;
        this.email = email;
        this.mobile = mobile;
        this.path = path;
        this.date = date;
        this.ext = ext;
        this.type = type;
    }

    /**
     * A report's record id is its own row id, so newFindById finds it again: the first save stores
     * the row, then the id it got is written back as the record id.
     */
    @Override
    public long save() {
        long id = super.save();
        // The row id is cut to int to compare with the record id. E.g. the first save gets row 5
        // while the record id differs, so the record id becomes 5 and a second save stores it. A
        // row id above Integer.MAX_VALUE would not round-trip.
        if (getRid() != (int) id) {
            setRid((int) id);
            id = super.save();
        }
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getFilePath() {
        return path;
    }

    public String getMime() {
        return type;
    }
}
