/*
 * Holds two extra member settings as nullable strings with plain accessors; neither the colour nor
 * the anonymity flag is parsed or checked here.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

public class MemberAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app_main_color;
    private String report_as_anonymous;

    public String getApp_main_color() {
        return app_main_color;
    }

    public void setApp_main_color(String app_main_color) {
        this.app_main_color = app_main_color;
    }

    public String getReport_as_anonymous() {
        return report_as_anonymous;
    }

    public void setReport_as_anonymous(String report_as_anonymous) {
        this.report_as_anonymous = report_as_anonymous;
    }


}
