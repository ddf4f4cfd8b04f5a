/*
 * Holds one form field definition as a serializable bean: an id, column, type, mandatory flag,
 * format, comment, marker and module, each a String, plus lists of labels and options and two
 * nested HSEQField values. Every getter returns the stored reference itself, and every setter
 * stores the given reference without checks. A caller that changes a returned list therefore
 * changes this field too. Any member is null until it is set.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQField implements Serializable{

    /**
     * The fixed version number keeps Java serialization compatible across builds as long as
     * changes to the fields stay compatible. Writing only succeeds if every object reachable from
     * these members, including the HSEQLabel and HSEQOption entries, is also serializable.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String column;
    private String type;
    /**
     * The mandatory flag is kept as a String rather than a boolean, so each caller decides how to
     * read its text.
     */
    private String is_mandatory;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQOption> options;
    private String comment;
    private String format;
    /**
     * column2 and column3 have the same type as this class, so a field can carry further field
     * definitions, each with its own labels and options.
     */
    private HSEQField column2;
    private HSEQField column3;
    private String field_mark;

    private ArrayList<HSEQLabel> label2s;
    private ArrayList<HSEQLabel> label3s;
    private ArrayList<HSEQLabel> labelHelps;


    private String module;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getColumn() {
        return column;
    }
    public void setColumn(String column) {
        this.column = column;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getIs_mandatory() {
        return is_mandatory;
    }
    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }
    public String getFormat() {
        return format;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public ArrayList<HSEQLabel> getLabels() {
        return labels;
    }
    public void setLabels(ArrayList<HSEQLabel> labels) {
        this.labels = labels;
    }
    public ArrayList<HSEQOption> getOptions() {
        return options;
    }
    public void setOptions(ArrayList<HSEQOption> options) {
        this.options = options;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public HSEQField getColumn2() {
        return column2;
    }
    public void setColumn2(HSEQField column2) {
        this.column2 = column2;
    }
    public HSEQField getColumn3() {
        return column3;
    }
    public void setColumn3(HSEQField column3) {
        this.column3 = column3;
    }
    public ArrayList<HSEQLabel> getLabel2s() {
        return label2s;
    }
    public void setLabel2s(ArrayList<HSEQLabel> label2s) {
        this.label2s = label2s;
    }
    public ArrayList<HSEQLabel> getLabel3s() {
        return label3s;
    }
    public void setLabel3s(ArrayList<HSEQLabel> label3s) {
        this.label3s = label3s;
    }
    public ArrayList<HSEQLabel> getLabelHelps() {
        return labelHelps;
    }
    public void setLabelHelps(ArrayList<HSEQLabel> labelHelps) {
        this.labelHelps = labelHelps;
    }
    public String getModule() {
        return module;
    }
    public void setModule(String module) {
        this.module = module;
    }
    public String getField_mark() {
        return field_mark;
    }
    public void setField_mark(String field_mark) {
        this.field_mark = field_mark;
    }
}
