/*
 * ORMDroid stores each IA through Entity, with id as the primary key; the public fields are the
 * columns, and the getters and setters are plain. The upload value moves from -1 while editing, to
 * 0 when stored for later, to 1 once posted. canEdit reads that value, so a report stops being
 * editable as soon as it is queued. isCompleted checks only the header, so callers combine it with
 * each checkpoint's state before they set complete.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * Stored entity for one inspection/audit report (IA v1); its checkpoints are Checkpoint rows whose
 * ai_id is this id. upload is -1 while the report is being written, 0 once stored for a later
 * send and 1 once posted; complete is 1 when the header and every checkpoint are filled in.
 */
public class IA extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is also the value that the report's Checkpoint rows keep in ai_id, so changing it
     * detaches the report from its checkpoints.
     */
    @Column(primaryKey = true)
    public int id;

    public String title;
    public String dbId;
    public String comment;
    public String date;
    public String name;
    public String company;
    public String parti;
    /**
     * Option id of the chosen location, "" when none is chosen.
     */
    public String location;
    public String site;
    public String building;
    public String conclusion;
    public String signature1;
    public String signature2;

    /**
     * The caller sets this, not isCompleted. It holds 1 only after the caller has checked both the
     * header and the checkpoints and stored the result.
     */
    public int complete = 0;

    /**
     * Starts at -1, which marks a report that has not been stored for sending or sent yet.
     */
    public int upload = -1;

    /**
     * attr1 holds the server id of the posted report, attr2 "success" or "failed" for the file
     * uploads after it.
     */
    public String attr1;
    /**
     * Read it together with attr1: attr1 set and attr2 "failed" means the report itself was posted
     * but a later file upload was not.
     */
    public String attr2;

    /**
     * This field, settingIdReceiver and emailAddressReceiver describe one chosen receiver. Each
     * has its own setter, so update all three together.
     */
    public int indexOfReceiver;
    public String settingIdReceiver;
    public String emailAddressReceiver;
    public String editorJson;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * site and building have getters but no setters, so they are set through the public fields.
     */
    public String getSite() {
        return site;
    }

    public String getBuilding() {
        return building;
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

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public int getIndexOfReceiver() {
        return indexOfReceiver;
    }

    public void setIndexOfReceiver(int indexOfReceiver) {
        this.indexOfReceiver = indexOfReceiver;
    }

    public String getSettingIdReceiver() {
        return settingIdReceiver;
    }

    public void setSettingIdReceiver(String settingIdReceiver) {
        this.settingIdReceiver = settingIdReceiver;
    }

    public String getEmailAddressReceiver() {
        return emailAddressReceiver;
    }

    public void setEmailAddressReceiver(String emailAddressReceiver) {
        this.emailAddressReceiver = emailAddressReceiver;
    }

    public String getEditorJson() {
        return editorJson;
    }

    public void setEditorJson(String editorJson) {
        this.editorJson = editorJson;
    }

    /**
     * Checks the header only: date, name and conclusion must not be blank and a location must be
     * chosen, as the send check of IAActivity requires. The checkpoints are checked by the caller,
     * which lowers the result when one is still unanswered.
     */
    public boolean isCompleted() {
        // trim makes a value of only spaces, such as "  ", count as blank.
        if (date == null || date.trim().equals("")) {
            return false;
        }
        if (name == null || name.trim().equals("")) {
            return false;
        }
        if (conclusion == null || conclusion.trim().equals("")) {
            return false;
        }
        // The location is not trimmed because it is an option id, so any non-empty value counts as
        // chosen.
        if (location == null || location.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Only a report that has not been stored for sending or sent (upload below 0) can be edited.
     */
    public boolean canEdit() {
        // Both 0 (stored for later) and 1 (posted) lock the report; -1, or any other negative
        // value, allows editing.
        return upload < 0;
    }
}
