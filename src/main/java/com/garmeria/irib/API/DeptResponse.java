/*
 * Holds one department entry from the contact-us listing (getDept). Gson matches JSON keys to the
 * snake_case field names, and the getters only read what it filled. Gson can use the empty
 * constructor to create the object before setting the fields.
 */
package com.garmeria.irib.API;

public class DeptResponse {

    private int record_id;
    private String title;
    private Character status;
    private int dorder;
    private String add_by;
    private String add_date;

    public DeptResponse(int rid, String title, Character status, int dOrder, String addBy, String addDate) {
        this.record_id = rid;
        this.title = title;
        this.status = status;
        this.dorder = dOrder;
        this.add_by = addBy;
        this.add_date = addDate;
    }

    public DeptResponse() { }

    public int getRid() {
        return record_id;
    }

    public String getTitle() {
        return title;
    }

    public Character getStatus() {
        return status;
    }

    public int getDorder() {
        return dorder;
    }

    public String getAdd_by() {
        return add_by;
    }

    public String getAdd_date() {
        return add_date;
    }
}
