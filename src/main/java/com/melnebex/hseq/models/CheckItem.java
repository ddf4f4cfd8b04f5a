/*
 * Gson bean: edit and index are not transient, so Gson also writes them when uploadCheck
 * serializes the item. On parse they keep their defaults.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * One check-in/check-out row of a Check (Gson): check_in and check_out are epoch-millisecond
 * strings, empty until done, and inout_status is "out_auto" when the server checked the person
 * out. edit and index are screen state only and never come from the server.
 */
public class CheckItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String check_in;
    private String check_out;
    /**
     * Only a getter: the status is read from the server's JSON.
     */
    private String inout_status;

    /**
     * Defaults to false and index to 0 on every freshly parsed item.
     */
    private boolean edit;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCheck_in() {
        return check_in;
    }

    public void setCheck_in(String check_in) {
        this.check_in = check_in;
    }

    public String getCheck_out() {
        return check_out;
    }

    public void setCheck_out(String check_out) {
        this.check_out = check_out;
    }

    public String getInout_status() {
        return inout_status;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
