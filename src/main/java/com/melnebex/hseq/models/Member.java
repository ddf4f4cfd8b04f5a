/*
 * Carries a member's profile and account settings as plain string properties, each with a getter
 * and setter and no other logic. Every field, including dates, numbers and flags, is a String with
 * no initializer, so any property never set reads as null.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

public class Member implements Serializable {

    /**
     * Fixed at 1, so under Java's default serialization older streams still load after fields are
     * added or removed; fields absent from the stream come back null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Flag-like settings such as this one are kept as text, so callers must compare string values;
     * no conversion to boolean happens here.
     */
    private String check_construction_site;
    private String ia_category;
    private String controlled_documents;
    /**
     * A separate property from controlled_documents; neither setter touches the other field.
     */
    private String controlled_documents2;
    private String ui_logo;
    private String full_name;
    private String host_info;
    private String splash;
    private String app_send_type;
    private String header_modules;
    /**
     * Stored as given; the class neither parses nor checks the format.
     */
    private String day_format;
    private String ia_editor;
    private String clientName;
    private String default_module;
    /**
     * Another flag kept as text, with no conversion or check in this class.
     */
    private String define_as_shared;
    private String first_name;
    private String last_name;
    /**
     * Plain text with no date parsing or validation, so its format is whatever the caller stored.
     */
    private String birthday;
    /**
     * Kept as a String, so leading zeros and non-digit characters survive unchanged, which an int
     * field would not allow.
     */
    private String card_number;
    /**
     * As with card_number, the String type keeps leading zeros and any separators.
     */
    private String organization_number;
    private String employee;
    private String department;
    /**
     * Stored without any address check; an empty or malformed value is accepted as is.
     */
    private String your_email;
    /**
     * A separate address from your_email; setting one never changes the other.
     */
    private String timesheet_email;

    public String getCheck_construction_site() {
        return check_construction_site;
    }

    public void setCheck_construction_site(String check_construction_site) {
        this.check_construction_site = check_construction_site;
    }

    public String getIa_category() {
        return ia_category;
    }

    public void setIa_category(String ia_category) {
        this.ia_category = ia_category;
    }

    public String getControlled_documents() {
        return controlled_documents;
    }

    public void setControlled_documents(String controlled_documents) {
        this.controlled_documents = controlled_documents;
    }

    public String getControlled_documents2() {
        return controlled_documents2;
    }

    public void setControlled_documents2(String controlled_documents2) {
        this.controlled_documents2 = controlled_documents2;
    }

    public String getUi_logo() {
        return ui_logo;
    }

    public void setUi_logo(String ui_logo) {
        this.ui_logo = ui_logo;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getHost_info() {
        return host_info;
    }

    public void setHost_info(String host_info) {
        this.host_info = host_info;
    }

    public String getSplash() {
        return splash;
    }

    public void setSplash(String splash) {
        this.splash = splash;
    }

    public String getApp_send_type() {
        return app_send_type;
    }

    public void setApp_send_type(String app_send_type) {
        this.app_send_type = app_send_type;
    }

    public String getHeader_modules() {
        return header_modules;
    }

    public void setHeader_modules(String header_modules) {
        this.header_modules = header_modules;
    }

    public String getDay_format() {
        return day_format;
    }

    public void setDay_format(String day_format) {
        this.day_format = day_format;
    }

    public String getIa_editor() {
        return ia_editor;
    }

    public void setIa_editor(String ia_editor) {
        this.ia_editor = ia_editor;
    }

    public String getDefault_module() {
        return default_module;
    }

    public void setDefault_module(String default_module) {
        this.default_module = default_module;
    }

    public String getDefine_as_shared() {
        return define_as_shared;
    }

    public void setDefine_as_shared(String define_as_shared) {
        this.define_as_shared = define_as_shared;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getOrganization_number() {
        return organization_number;
    }

    public void setOrganization_number(String organization_number) {
        this.organization_number = organization_number;
    }

    public String getEmployee() {
        return employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getYour_email() {
        return your_email;
    }

    public void setYour_email(String your_email) {
        this.your_email = your_email;
    }

    public String getTimesheet_email() {
        return timesheet_email;
    }

    public void setTimesheet_email(String timesheet_email) {
        this.timesheet_email = timesheet_email;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

}
