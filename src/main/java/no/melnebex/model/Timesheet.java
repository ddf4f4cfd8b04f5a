/*
 * Defines the persisted timesheet header: ormdroid maps the public fields to table columns, and
 * the getters and setters give plain access to the same fields. init fills a fresh sheet from the
 * stored user settings and the current time. The sent and sentTimestamp pair records whether and
 * when it was sent. Times are kept as text, so arithmetic on them needs Long.parseLong first.
 */
package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Model: one timesheet; its entries are the TimesheetItem rows whose indexOfTimesheet is this id.
 * periodStart, periodEnd and date are epoch milliseconds as decimal strings.
 */
public class Timesheet extends Entity implements Serializable {
    /**
     * Fixed so that a serialized sheet can still be read after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key column for the ormdroid table.
     */
    @Column(primaryKey = true)
    public int id;

    public String name;
    public String company;
    public String employeeNo;
    public String department;

    public String periodStart;
    public String periodEnd;
    public String date;

    /**
     * File name of the signature image in the app's files folder.
     */
    public String signature;

    /**
     * 0 while open, 1 once sent.
     */
    public int sent = 0;

    /**
     * Epoch milliseconds of the send as a string; "-1" while unsent, never null.
     */
    public String sentTimestamp = "-1";

    /**
     * Fills a new sheet from the user's settings: name (first and last name), company, employee
     * number and department; period and date are set to now.
     */
    public void init(SharedPreferencesHelper sph) {
        this.name = sph.getValue(SharedPreferencesHelper.SETTING1) + " "
                + sph.getValue(SharedPreferencesHelper.SETTING2);
        this.company = sph.getValue(SharedPreferencesHelper.SETTING3);
        this.employeeNo = sph.getValue(SharedPreferencesHelper.SETTING8);
        this.department = sph.getValue(SharedPreferencesHelper.SETTING9);

        // One clock reading is shared, so a new sheet's period starts and ends at the same instant
        // and its date equals both. Long.toString gives plain decimal digits without grouping or
        // sign.
        String now = Long.toString(System.currentTimeMillis());
        this.periodStart = now;
        this.periodEnd = now;
        this.date = now;

        // Reset explicitly, so calling init on a sheet that was already sent makes it unsent
        // again.
        this.sent = 0;
        this.sentTimestamp = "-1";
    }

    /**
     * 0, the int default, until something assigns the id.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(String periodStart) {
        this.periodStart = periodStart;
    }

    public String getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public String getSentTimestamp() {
        return sentTimestamp;
    }

    /**
     * Not tied to sent in this class: the two are set separately and must be kept in step by the
     * caller.
     */
    public void setSentTimestamp(String sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }
}
