/*
 * Models one checklist row stored through ormdroid. Its integer answer in checkpoint is read by
 * the completion checks and turned into stored or displayed text. The kind string sets the row's
 * role: isHeader, isCommentOnly and isCheckpointType match it exactly, and isFinished and
 * isV2Finished build on those tests. The two getCheckpointDBValue overloads share one code-to-word
 * mapping, and the second passes numeric answers through as digits. getCheckpointAPPString builds
 * the user-facing text from the question type and Android string resources.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import com.melnebex.hseq.editor.model.IACheckpointType;
import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.StringUtils;

public class Checkpoint extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The ormdroid primary key; dbId below is a separate string identifier and plays no key role
     * in this class.
     */
    @Column(primaryKey = true)
    public int id;
    public String dbId;

    public int ai_id;
    public int sort;
    public String title;
    public String comment;
    /**
     * Answer code, starting at 0 so a new row counts as unanswered in isFinished; the mapping
     * methods read 1 to 4 as yes, no, na and yesno. Because it is boxed, setting it to null makes
     * isFinished, the switches and most comparisons throw NullPointerException on unboxing.
     */
    public Integer checkpoint = 0;
    public String imagePath;
    public String desc;
    public int cpIndex;
    public String tooltip;
    public String attr1;
    public String attr2;
    public String attr3;
    public String attr4;
    public String kind;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAi_id() {
        return ai_id;
    }

    public void setAi_id(int ai_id) {
        this.ai_id = ai_id;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(Integer checkpoint) {
        this.checkpoint = checkpoint;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCpIndex() {
        return cpIndex;
    }

    public void setCpIndex(int cpIndex) {
        this.cpIndex = cpIndex;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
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

    public String getAttr3() {
        return attr3;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public String getAttr4() {
        return attr4;
    }

    public void setAttr4(String attr4) {
        this.attr4 = attr4;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * A row is finished once it has a positive answer, or when it is not a checkpoint at all. For
     * example, a Headline row with checkpoint 0 gives true, while an empty-kind row with 0 gives
     * false.
     */
    public boolean isFinished() {
        return checkpoint > 0 || !isCheckpointType();
    }

    /**
     * Headers always count as finished, and attr1 "0" counts as finished whatever the answer. With
     * attr1 "1" an answer is needed: yesOrNot true accepts 0 (checkpoint > -1), while false needs
     * a positive code. Any other attr1, including null, gives false for a non-header. yesOrNot is
     * unboxed only on the attr1 "1" path.
     */
    public boolean isV2Finished(Boolean yesOrNot) {
        return isHeader() || (getAttr1() != null && getAttr1().equals("0")) || (getAttr1() != null && getAttr1().equals("1") && (yesOrNot ? checkpoint > -1 : checkpoint > 0));
    }

    /**
     * Codes outside 1 to 4, including the default 0, yield the empty string.
     */
    public String getCheckpointDBValue() {
        String strCheckpoint = "";
        switch (checkpoint) {
            case 1:
                strCheckpoint = "yes";
                break;
            case 2:
                strCheckpoint = "no";
                break;
            case 3:
                strCheckpoint = "na";
                break;
            case 4:
                strCheckpoint = "yesno";
                break;
        }
        return strCheckpoint;
    }

    public String getCheckpointDBValue(String questionType) {
        String strCheckpoint = "";

        // Numeric question types return the raw number, so 0 gives "0" and 7 gives "7", skipping
        // the word mapping; a null type falls through to that mapping.
        if (questionType != null && (questionType.equals("number") || questionType.equals("number_parent"))) {
            return "" + checkpoint;
        }

        switch (checkpoint) {
            case 1:
                strCheckpoint = "yes";
                break;
            case 2:
                strCheckpoint = "no";
                break;
            case 3:
                strCheckpoint = "na";
                break;
            case 4:
                strCheckpoint = "yesno";
                break;
        }
        return strCheckpoint;
    }

    /**
     * iType and its value must be non-null, since equals is called directly on getValue.
     */
    public String getCheckpointAPPString(IACheckpointType iType, Context context) {
        String strCheckpoint = "";
        if (iType.getValue().equals("number") || iType.getValue().equals("number_parent")) {
            // Here 0 counts as unanswered and shows as empty text, whereas
            // getCheckpointDBValue(String) returns "0" for the same value.
            if (checkpoint != 0) {
                strCheckpoint = checkpoint + "";
            }
        } else if (iType.getValue().equals("yesno")) {
            // Codes 1 to 3 become localized strings. Code 4 and any other value fall through to
            // the empty string, as does every question type other than number, number_parent and
            // yesno.
            if (checkpoint == 1) {
                return context.getResources().getString(R.string.Yes);
            } else if (checkpoint == 2) {
                // The No label is read from the R class of the no.melnebex.mellorautils package,
                // not from the app's own R.
                return context.getResources().getString(no.melnebex.mellorautils.R.string.No);
            } else if (checkpoint == 3) {
                return context.getResources().getString(R.string.NA);
            }
        }
        return strCheckpoint;


    }

    public boolean isHeader() {
        if (kind != null && kind.equals("Headline")){
            return true;
        }
        return false;
    }

    public boolean isCommentOnly() {
        if (kind != null && kind.equals("Comments only")){
            return true;
        }
        return false;
    }

    /**
     * A null or empty kind, as judged by StringUtils.isEmpty, counts as a checkpoint. Matching is
     * case-sensitive, so a lowercase "checkpoint" does not match.
     */
    public boolean isCheckpointType() {
        if ( StringUtils.isEmpty(kind) || kind.equals("Checkpoint")){
            return true;
        }
        return false;
    }
}
