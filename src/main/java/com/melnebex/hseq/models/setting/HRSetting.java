/*
 * Holds one user's settings as a plain serializable bean with private fields behind getters and
 * setters, and no logic of its own. It groups identity strings (names, company, birth date,
 * numbers, employee, department), seven tab_ booleans, three contact strings, a begin and end
 * hour, and nine int counts. Setters store values as given, with no parsing or range checks. Unset
 * fields keep the Java defaults: null strings, false flags and 0 ints.
 */
package com.melnebex.hseq.models.setting;

import java.io.Serializable;

public class HRSetting implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized copies still load after compatible field changes,
     * because Java compares this value instead of one computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identity details are kept as raw strings. birthDate, hmsNumber and orgNumber are not parsed
     * or checked, so any text is accepted.
     */
    private String firstName;
    private String lastName;
    private String company;
    private String birthDate;
    private String hmsNumber;
    private String orgNumber;
    private String employee;
    private String department;

    /**
     * Each tab flag defaults to false until its setter is called. tab_Endringsoversikt has its
     * accessors at the end of the class, apart from the other six.
     */
    private boolean tab_qr;
    private boolean tab_project;
    private boolean tab_ia;
    private boolean tab_sja;
    private boolean tab_check;
    private boolean tab_timesheet;
    private boolean tab_Endringsoversikt;

    /**
     * Three free-text contact values; setters accept null and any format.
     */
    private String receiverId;
    private String yourEmail;
    private String ePost;

    /**
     * Stored as plain ints with no check, so nothing here prevents endHour being lower than
     * beginHour or either value being outside 0 to 23.
     */
    private int beginHour;
    private int endHour;

    /**
     * Nine counts forming a 3x3 grid: regular, overtime and unpaid, each split into workday,
     * Saturday and Sunday. All start at 0.
     */
    private int regularWorkday;
    private int regularSat;
    private int regularSun;
    private int overtimeWorkday;
    private int overtimeSat;
    private int overtimeSun;
    private int unpaidWorkday;
    private int unpaidSat;
    private int unpaidSun;

    /**
     * The getters return the stored field unchanged, and the setters replace it. No accessor here
     * updates any other field.
     */
    public int getBeginHour() {
        return beginHour;
    }

    public void setBeginHour(int beginHour) {
        this.beginHour = beginHour;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getHmsNumber() {
        return hmsNumber;
    }

    public void setHmsNumber(String hmsNumber) {
        this.hmsNumber = hmsNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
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

    public boolean isTab_qr() {
        return tab_qr;
    }

    public void setTab_qr(boolean tab_qr) {
        this.tab_qr = tab_qr;
    }

    public boolean isTab_project() {
        return tab_project;
    }

    public void setTab_project(boolean tab_project) {
        this.tab_project = tab_project;
    }

    public boolean isTab_ia() {
        return tab_ia;
    }

    public void setTab_ia(boolean tab_ia) {
        this.tab_ia = tab_ia;
    }

    public boolean isTab_sja() {
        return tab_sja;
    }

    public void setTab_sja(boolean tab_sja) {
        this.tab_sja = tab_sja;
    }

    public boolean isTab_check() {
        return tab_check;
    }

    public void setTab_check(boolean tab_check) {
        this.tab_check = tab_check;
    }

    public boolean isTab_timesheet() {
        return tab_timesheet;
    }

    public void setTab_timesheet(boolean tab_timesheet) {
        this.tab_timesheet = tab_timesheet;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getYourEmail() {
        return yourEmail;
    }

    public void setYourEmail(String yourEmail) {
        this.yourEmail = yourEmail;
    }

    /**
     * The accessor names keep the field's lowercase e, giving getePost and setePost rather than a
     * capitalised form.
     */
    public String getePost() {
        return ePost;
    }

    public void setePost(String ePost) {
        this.ePost = ePost;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getRegularWorkday() {
        return regularWorkday;
    }

    public void setRegularWorkday(int regularWorkday) {
        this.regularWorkday = regularWorkday;
    }

    public int getRegularSat() {
        return regularSat;
    }

    public void setRegularSat(int regularSat) {
        this.regularSat = regularSat;
    }

    public int getRegularSun() {
        return regularSun;
    }

    public void setRegularSun(int regularSun) {
        this.regularSun = regularSun;
    }

    public int getOvertimeWorkday() {
        return overtimeWorkday;
    }

    public void setOvertimeWorkday(int overtimeWorkday) {
        this.overtimeWorkday = overtimeWorkday;
    }

    public int getOvertimeSat() {
        return overtimeSat;
    }

    public void setOvertimeSat(int overtimeSat) {
        this.overtimeSat = overtimeSat;
    }

    public int getOvertimeSun() {
        return overtimeSun;
    }

    public void setOvertimeSun(int overtimeSun) {
        this.overtimeSun = overtimeSun;
    }

    public int getUnpaidWorkday() {
        return unpaidWorkday;
    }

    public void setUnpaidWorkday(int unpaidWorkday) {
        this.unpaidWorkday = unpaidWorkday;
    }

    public int getUnpaidSat() {
        return unpaidSat;
    }

    public void setUnpaidSat(int unpaidSat) {
        this.unpaidSat = unpaidSat;
    }

    public int getUnpaidSun() {
        return unpaidSun;
    }

    public void setUnpaidSun(int unpaidSun) {
        this.unpaidSun = unpaidSun;
    }

    public boolean isTab_Endringsoversikt() {
        return tab_Endringsoversikt;
    }

    public void setTab_Endringsoversikt(boolean tab_Endringsoversikt) {
        this.tab_Endringsoversikt = tab_Endringsoversikt;
    }
}
