/*
 * Persists one form record through ORMDroid's Entity base, keyed by id, and can also go through
 * Java serialization. Plain accessors read and write the text fields, the two signatures and the
 * status ints. Two checks judge progress. isFinished requires the header fields plus isTotal,
 * conclusion and signature1, and drops location and mainTask when attr1 holds "QRA". isCompleted
 * checks only isTotal, conclusion and signature1. Call setQRA before isFinished, because that
 * method picks its branch from attr1 at the moment it is called.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class SJA extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key column for the ORMDroid table; getId and setId expose it directly.
     */
    @Column(primaryKey = true)
    public int id;

    public String date;
    public String name;
    public String parti;
    public String projectName;
    public String location;
    public String mainTask;

    /**
     * Starts at 2, so a new record already passes the isTotal > 0 test in both checks and fails
     * only on its text fields until these are filled in.
     */
    public int isTotal = 2;

    public String conclusion;
    public String signature1;
    public String signature2;

    public String site;
    public String building;

    /**
     * Starts at 0; neither isFinished nor isCompleted reads it, so setting it does not change
     * their results.
     */
    public int complete = 0;

    /**
     * Starts at -1, a value distinct from the 0 default of the other int fields; only getUpload
     * and setUpload touch it here.
     */
    public int upload = -1;

    /**
     * attr1 doubles as the form-kind marker read by isQRA. Null or any text other than "QRA" means
     * the full form.
     */
    public String attr1;
    public String attr2;


    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    /**
     * Overwrites attr1 whatever it held, so any earlier value in attr1 is lost.
     */
    public void setQRA() {
        this.attr1 = "QRA";
    }

    /**
     * The null test comes first so that an unset attr1 yields false instead of calling equals on
     * null.
     */
    public boolean isQRA() {
        return (attr1 != null && attr1.equals("QRA"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMainTask() {
        return mainTask;
    }

    public void setMainTask(String mainTask) {
        this.mainTask = mainTask;
    }

    public int getIsTotal() {
        return isTotal;
    }

    public void setIsTotal(int isTotal) {
        this.isTotal = isTotal;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getSignature1() {
        return signature1;
    }

    public void setSignature1(String signature1) {
        this.signature1 = signature1;
    }

    public String getSignature2() {
        return signature2;
    }

    public void setSignature2(String signature2) {
        this.signature2 = signature2;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    /**
     * Returns false at the first blank field. A field is blank when it is null or when it is empty
     * after trim, so "  " fails the same way as null.
     */
    public boolean isFinished(){
        // A QRA form does not require location and main task
        if(isQRA()){
            if (date== null || date.trim().equals("")) {
                return false;
            }
            if (name== null || name.trim().equals("")) {
                return false;
            }
            if (projectName== null || projectName.trim().equals("")) {
                return false;
            }
            // Zero and negative values both fail, e.g. isTotal = 0 returns false even when every
            // text field is filled.
            if (isTotal <= 0) {
                return false;
            }
            if (conclusion== null || conclusion.trim().equals("")) {
                return false;
            }
            if (signature1== null || signature1.trim().equals("")) {
                return false;
            }
            return true;
        }else{
            if (date== null || date.trim().equals("")) {
                return false;
            }
            if (name== null || name.trim().equals("")) {
                return false;
            }
            if (projectName== null || projectName.trim().equals("")) {
                return false;
            }
            if (location== null || location.trim().equals("")) {
                return false;
            }
            if (mainTask== null || mainTask.trim().equals("")) {
                return false;
            }
            if (isTotal <= 0) {
                return false;
            }
            if (conclusion== null || conclusion.trim().equals("")) {
                return false;
            }
            if (signature1== null || signature1.trim().equals("")) {
                return false;
            }
            return true;
        }
    }

    /**
     * Ignores date, name and projectName. A record with the default isTotal 2, a conclusion and
     * signature1 returns true here but false from isFinished.
     */
    public boolean isCompleted() {
        if (isTotal <= 0) {
            return false;
        }
        if (conclusion == null || conclusion.trim().equals("")) {
            return false;
        }
        if (signature1 == null || signature1.trim().equals("")) {
            return false;
        }
        return true;
    }
}
