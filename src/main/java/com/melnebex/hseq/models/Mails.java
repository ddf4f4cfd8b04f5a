/*
 * Gson fills one object per receiver. Only the name, email and setting id have setters; modules,
 * gdpr_sensitive and report_type are read-only here.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * One mail receiver from the get_emails list (Gson). modules and report_type are comma-wrapped
 * lists such as ",ia,quick," and ",12,"; gdpr_sensitive is "1" for receivers of sensitive reports.
 */
public class Mails implements Serializable {

    private static final long serialVersionUID = 1L;

    private String full_name;
    private String email;
    private String setting_id;
    /**
     * The commas at both ends let a whole entry be matched by searching for ",ia,", which a longer
     * module name that merely contains ia would not match.
     */
    private String modules;
    /**
     * The value is compared as text; anything but "1", null included, means not a receiver of
     * sensitive reports.
     */
    private String gdpr_sensitive;
    private String report_type;

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSetting_id() {
        return setting_id;
    }

    public void setSetting_id(String setting_id) {
        this.setting_id = setting_id;
    }

    public String getModules() {
        return modules;
    }

    public String getGdpr_sensitive() {
        return gdpr_sensitive;
    }

    public String getReport_type() {
        return report_type;
    }
}
