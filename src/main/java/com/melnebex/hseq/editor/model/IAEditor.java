/*
 * Serializable bean describing one editor definition: its labels, checkpoints, fields, revision
 * date, version number, overall-score flag and category labels, all kept and returned as given.
 * The one derived value is the checkpoint type, which getCheckpointType builds from cp_type and
 * cp_type_value. IAHelpDialog.showIfNeeded and CheckpointAdapter take an IACheckpointType and
 * branch on its value, such as thumb, number or yesno.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

import no.melnebex.utils.StringUtils;

public class IAEditor implements Serializable{

    private static final long serialVersionUID = 1L;

    private String id;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<IACheckpoint> checkpoints;
    private ArrayList<HSEQField> fields;
    private String revision_date;
    private String version_number;
    /**
     * cp_type and cp_type_value are the inputs getCheckpointType reads; either may be null.
     */
    private String cp_type;
    private String cp_type_value;

    private String need_overall_score;

    private IACheckpointType checkpointType;
    private ArrayList<HSEQLabel> categoryLabels;


    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public ArrayList<HSEQLabel> getLabels() {
        return labels;
    }
    public void setLabels(ArrayList<HSEQLabel> labels) {
        this.labels = labels;
    }
    public ArrayList<IACheckpoint> getCheckpoints() {
        return checkpoints;
    }
    public void setCheckpoints(ArrayList<IACheckpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }
    public String getRevision_date() {
        return revision_date;
    }
    public void setRevision_date(String revision_date) {
        this.revision_date = revision_date;
    }
    public String getVersion_number() {
        return version_number;
    }
    public void setVersion_number(String version_number) {
        this.version_number = version_number;
    }
    public ArrayList<HSEQField> getFields() {
        return fields;
    }
    public void setFields(ArrayList<HSEQField> fields) {
        this.fields = fields;
    }
    public String getCp_type() {
        return cp_type;
    }
    public void setCp_type(String cp_type) {
        this.cp_type = cp_type;
    }
    public String getCp_type_value() {
        return cp_type_value;
    }
    public void setCp_type_value(String cp_type_value) {
        this.cp_type_value = cp_type_value;
    }
    public String getNeed_overall_score() {
        return need_overall_score;
    }
    public void setNeed_overall_score(String need_overall_score) {
        this.need_overall_score = need_overall_score;
    }
    public void setCheckpointType(IACheckpointType type) {
        this.checkpointType = type;
    }
    /**
     * Derives a new IACheckpointType from cp_type and cp_type_value on each call. When
     * StringUtils.isEmpty reports cp_type as empty, the value is thumb and value2 stays unset.
     * Otherwise value is cp_type and value2 is cp_type_value. For example, cp_type number with
     * cp_type_value 1,2,3 gives a type whose value2 CheckpointAdapter splits into three answer
     * buttons.
     */
    public IACheckpointType getCheckpointType() {

            if(StringUtils.isEmpty(cp_type)){
                IACheckpointType supportIaAnswer = new IACheckpointType();
                supportIaAnswer.setValue("thumb");
                return supportIaAnswer;
            }else{
                IACheckpointType supportIaAnswer = new IACheckpointType();
                supportIaAnswer.setValue(cp_type);
                supportIaAnswer.setValue2(cp_type_value);
                return supportIaAnswer;
            }
    }

    public ArrayList<HSEQLabel> getCategoryLabels() {
        return categoryLabels;
    }
    public void setCategoryLabels(ArrayList<HSEQLabel> labels) {
        this.categoryLabels = labels;
    }
}
