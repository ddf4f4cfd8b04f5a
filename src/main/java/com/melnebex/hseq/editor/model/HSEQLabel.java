/*
 * Plain bean whose snake_case accessors getWhat_new and setWhat_new keep the property name
 * what_new, matching the JSON key. None of the values are checked or required.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * One language's text of an editor label (fastjson bean): language is the DB locale key such as
 * "en_US" or "nb_NO"; comment, what_new and tooltip are optional extra texts.
 */
public class HSEQLabel implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class.
     */
    private static final long serialVersionUID = 1L;

    private String language;
    private String value;
    private String comment;
    private String what_new;
    private String tooltip;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWhat_new() {
        return what_new;
    }

    public void setWhat_new(String what_new) {
        this.what_new = what_new;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
