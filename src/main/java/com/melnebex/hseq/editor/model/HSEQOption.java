/*
 * Serializable bean for one choice of a field, holding an id, a kind string, two label lists and
 * child options of the same type. The child options let options form a tree of any depth. Getters
 * and setters pass the same list references through without copying or checks.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQOption implements Serializable{

    private static final long serialVersionUID = 1L;
    private String id;
    private String kind;

    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQOption> children;
    private ArrayList<HSEQLabel> text;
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
    public ArrayList<HSEQOption> getChildren() {
        return children;
    }
    public void setChildren(ArrayList<HSEQOption> children) {
        this.children = children;
    }
    public ArrayList<HSEQLabel> getText() {
        return text;
    }
    public void setText(ArrayList<HSEQLabel> text) {
        this.text = text;
    }
    public String getKind() {
        return kind;
    }
    public void setKind(String kind) {
        this.kind = kind;
    }
}
