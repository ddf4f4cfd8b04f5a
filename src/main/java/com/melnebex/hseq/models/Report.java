/*
 * Models one report stored through ormdroid, holding its text, location, image paths, mail
 * receiver and editor data as public fields with accessors. Two fields carry state. attr1 marks
 * whether the report is still pending: isSent reads it, and setSent, setInProgress and setAttr1
 * write it. upload decides, through canEdit, whether the report may still be changed. toString
 * builds a short label from the type and index.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class Report extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The ormdroid primary key; dbid further down is a separate string identifier.
     */
    @Column(primaryKey = true)
    public int id;
    /**
     * Every new report starts with "qr" until setModule changes it.
     */
    public String module = "qr";
    public String type;
    /**
     * An int starting at 0; nothing in this class limits it to 0 or 1.
     */
    public int as_anonym = 0;
    public String department;
    public String desc;
    public int typeOfIncident;
    /**
     * Kept as text with no parsing, so its format is whatever the caller stored.
     */
    public String date;

    public String address;
    /**
     * Independent of locationStr; setting one never updates the other.
     */
    public int location;
    public String locationStr;
    /**
     * lon and lat are stored as text, so no rounding happens here and callers parse them when
     * needed.
     */
    public String lon;
    public String lat;
    public String doIt;
    /**
     * Stored and returned unparsed, like editorJson further down; the two are separate fields.
     */
    public String json;

    public String imagePath1;
    public String imagePath2;
    public String imagePath3;
    /**
     * attr1 also serves as the pending marker read by isSent, so writing any non-empty value
     * through setAttr1 makes the report count as unsent.
     */
    public String attr1;
    public String attr2;

    public String type_id;
    public String receiverMail;
    public String receiverMailAddress;
    public String receiverMailSettingId;
    /**
     * Starts at 0 like other int fields, with no range check against any list of receivers.
     */
    public int receiverMailIndex;
    /**
     * 0 by default, which canEdit treats as editable; only 1 and 2 lock the report.
     */
    public int upload = 0;
    public int indexOfReport;
    public String projectName;
    public String dbid;
    public String checklistEditorId;
    public String checkpointEditorId;
    public String overall_score;
    public String editorJson;

    public String getReceiverMail() {
        return receiverMail;
    }

    public void setReceiverMail(String receiverMail) {
        this.receiverMail = receiverMail;
    }

    public String getReceiverMailAddress() {
        return receiverMailAddress;
    }

    public void setReceiverMailAddress(String receiverMailAddress) {
        this.receiverMailAddress = receiverMailAddress;
    }

    public String getReceiverMailSettingId() {
        return receiverMailSettingId;
    }

    public void setReceiverMailSettingId(String receiverMailSettingId) {
        this.receiverMailSettingId = receiverMailSettingId;
    }

    public int getReceiverMailIndex() {
        return receiverMailIndex;
    }

    public void setReceiverMailIndex(int receiverMailIndex) {
        this.receiverMailIndex = receiverMailIndex;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getIndexOfReport() {
        return indexOfReport;
    }

    public void setIndexOfReport(int indexOfReport) {
        this.indexOfReport = indexOfReport;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getTypeOfIncident() {
        return typeOfIncident;
    }

    public void setTypeOfIncident(int typeOfIncident) {
        this.typeOfIncident = typeOfIncident;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDoIt() {
        return doIt;
    }

    public void setDoIt(String doIt) {
        this.doIt = doIt;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getImagePath2() {
        return imagePath2;
    }

    public void setImagePath2(String imagePath2) {
        this.imagePath2 = imagePath2;
    }

    public String getImagePath3() {
        return imagePath3;
    }

    public void setImagePath3(String imagePath3) {
        this.imagePath3 = imagePath3;
    }

    /**
     * A new report, whose attr1 is null, already reads as sent, and so does an empty string.
     * setInProgress must be called for the report to count as pending.
     */
    public boolean isSent() {
        return attr1 == null || attr1.length() == 0 ? true : false;
    }

    /**
     * Clears the marker to null, which isSent treats the same as an empty string.
     */
    public void setSent() {
        this.attr1 = null;
    }

    /**
     * Any non-empty marker makes isSent false; this method writes a fixed one.
     */
    public void setInProgress() {
        this.attr1 = "inProgress";
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {

        return this.type + " - " + this.indexOfReport;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getChecklistEditorId() {
        return checklistEditorId;
    }

    public void setChecklistEditorId(String checklistEditorId) {
        this.checklistEditorId = checklistEditorId;
    }

    public String getCheckpointEditorId() {
        return checkpointEditorId;
    }

    public void setCheckpointEditorId(String checkpointEditorId) {
        this.checkpointEditorId = checkpointEditorId;
    }

    public String getOverall_score() {
        return overall_score;
    }

    public void setOverall_score(String overall_score) {
        this.overall_score = overall_score;
    }

    public int getAs_anonym() {
        return as_anonym;
    }

    public void setAs_anonym(int as_anonym) {
        this.as_anonym = as_anonym;
    }

    public String getEditorJson() {
        return editorJson;
    }

    public void setEditorJson(String editorJson) {
        this.editorJson = editorJson;
    }

    /**
     * Values 1 and 2 block editing; 0, negatives and anything above 2 allow it, so upload 3
     * returns true.
     */
    public boolean canEdit() {
        if (this.upload == 1 || this.upload == 2) {
            return false;
        } else {
            return true;
        }
    }

}
