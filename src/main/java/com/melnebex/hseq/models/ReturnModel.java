/*
 * CheckReturn adds its check-in/out fields to this class. Gson sets the private fields even though
 * there are no setters, and a field missing from the JSON stays null.
 */
package com.melnebex.hseq.models;

/**
 * Common part of the server's answers (Gson): ret is "ok" and code "0" on success; id is the id of
 * a stored report. Every field is a string, and a numeric id in the JSON is read as its text.
 */
public class ReturnModel {

    private String ret;
    /**
     * Checked as text, so success is the string "0", not the number 0.
     */
    private String code;
    private String uid;
    private String subuid;
    private String id;

    public String getRet() {
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getSubuid() {
        return subuid;
    }

    public String getId() {
        return id;
    }
}
