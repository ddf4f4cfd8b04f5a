/*
 * Serializable bean for one checkpoint: an id, its texts as a list of labels, a kind, and a
 * mandatory flag stored as a String. Setters store values as given and getters return them
 * unchanged, with null for anything never set.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IACheckpoint implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private ArrayList<HSEQLabel> texts;
    private String kind;
    private String is_mandatory;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public ArrayList<HSEQLabel> getTexts() {
        return texts;
    }
    public void setTexts(ArrayList<HSEQLabel> texts) {
        this.texts = texts;
    }
    public String getKind() {
        return kind;
    }
    public void setKind(String kind) {
        this.kind = kind;
    }
    public String getIs_mandatory() {
        return is_mandatory;
    }
    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }



}
