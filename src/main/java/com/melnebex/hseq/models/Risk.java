/*
 * ORMDroid stores each subtask through Entity, with id as the primary key. SJASubTaskActivity
 * edits one subtask and saves it, and an SJA's list is its Risk rows with that pid, ordered by
 * sort. isFinished decides when a subtask is complete enough, asking for more only for yellow and
 * red risks.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * Stored entity for one subtask of an SJA (or QRA): pid is the SJA id and sort its 1-based place
 * in the list. Risk values are 0 (not set), 1 green, 2 yellow, 3 red; actionPerformed is 0 (not
 * set), 1 yes, 2 no.
 */
public class Risk extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 on a new Risk; SJASubTaskActivity takes 0 to mean the subtask has not been
     * stored yet.
     */
    @Column(primaryKey = true)
    public int id;

    public int pid;
    public int sort;

    public String subtask;
    /**
     * Potential hazards (SJA) or potential risks (QRA).
     */
    public String desc;
    public String whichActions;
    public int actionPerformed = 0;
    /**
     * Any int can be stored here. isFinished counts any value above 0 as set and asks for the
     * extra fields only for 2 and 3.
     */
    public int riskValue = 0;
    public int newRiskValue = 0;

    /**
     * The person responsible; sent to the server as the subtask's comments.
     */
    public String attr1;

    public int getId() {
        return id;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSubtask() {
        return subtask;
    }

    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getWhichActions() {
        return whichActions;
    }

    public void setWhichActions(String whichActions) {
        this.whichActions = whichActions;
    }

    public int getActionPerformed() {
        return actionPerformed;
    }

    public void setActionPerformed(int actionPerformed) {
        this.actionPerformed = actionPerformed;
    }

    public int getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(int riskValue) {
        this.riskValue = riskValue;
    }

    public int getNewRiskValue() {
        return newRiskValue;
    }

    public void setNewRiskValue(int newRiskValue) {
        this.newRiskValue = newRiskValue;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    /**
     * A subtask needs a title, a description and a risk value. A yellow or red risk also needs the
     * actions, whether they were performed and the new risk value, which are the parts the PDF and
     * the server get only for those risks.
     */
    public boolean isFinished() {
        if (subtask == null || subtask.trim().equals("")) {
            return false;
        }
        if (desc == null || desc.trim().equals("")) {
            return false;
        }
        // A green risk (1) ends the check here, so a green subtask with a title and a description
        // is finished even with no actions.
        if (riskValue <= 0) {
            return false;
        }
        // Example: riskValue 3, actions "fence off", actionPerformed 2 (no) and newRiskValue 1
        // passes; the same with newRiskValue 0 fails.
        if (riskValue == 2 || riskValue == 3) {
            if (whichActions == null || whichActions.trim().equals("")) {
                return false;
            }
            // 0 means neither Yes nor No was chosen; both 1 and 2 are accepted.
            if (actionPerformed <= 0) {
                return false;
            }
            if (newRiskValue <= 0) {
                return false;
            }
        }
        return true;
    }
}
