/*
 * Serializable bean that groups a list of IAEditor definitions under an id and a list of labels.
 * The getters and setters pass the list references through unchanged, so edits made through a
 * getter reach this object.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IACategory implements Serializable{
    private static final long serialVersionUID = 1L;
    private String id;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<IAEditor> iaTypes;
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
    public ArrayList<IAEditor> getIaTypes() {
        return iaTypes;
    }
    public void setIaTypes(ArrayList<IAEditor> iaTypes) {
        this.iaTypes = iaTypes;
    }
}
