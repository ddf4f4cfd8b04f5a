/*
 * Describes one selectable choice as a serializable bean: an id, a kind string, two lists of
 * HSEQLabel entries and a list of child options of the same type, so choices can form a tree of
 * any depth. All properties start null and are set only through setters that keep the given
 * reference.
 */
package no.melnebex.editor;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQOption implements Serializable{

    private static final long serialVersionUID = 1L;
    private String id;
    private ArrayList<HSEQLabel> labels;
    private ArrayList<HSEQOption> children;
    private ArrayList<HSEQLabel> text;
    private String kind;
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
