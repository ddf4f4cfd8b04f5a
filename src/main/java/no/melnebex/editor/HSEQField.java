/*
 * Holds one field definition as a serializable bean: settings kept as strings, lists of HSEQLabel
 * entries and HSEQOption choices, and two nested HSEQField slots that let one field carry up to
 * two further fields. Every property is private, starts null and changes only through its setter.
 */
package no.melnebex.editor;

import java.io.Serializable;
import java.util.ArrayList;

public class HSEQField implements Serializable{

    /**
     * Fixed serial version. Java serialization compares it when reading a stored instance, so
     * changing it makes earlier serialized objects unreadable, while adding or removing fields
     * alone does not.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String column; //字段名
    private String type; //类型
    /**
     * Kept as a String rather than a boolean, so whatever value is set passes through unchecked
     * and callers must compare it themselves.
     */
    private String is_mandatory; //是否必须输入
    private String format; //信息输入屏幕上的显示的格式类型
    private ArrayList<HSEQLabel> labels; //字段要显示的语言列表
    private ArrayList<HSEQOption> options;
    private String comment; //合并字段，在信息输入屏幕上显示的内容
    /**
     * Nested field of the same type. The setter stores the given object without copying it, so the
     * parent and any other holder share one instance.
     */
    private HSEQField column2;
    private HSEQField column3;
    private ArrayList<HSEQLabel> label2s;
    private ArrayList<HSEQLabel> label3s;
    private ArrayList<HSEQLabel> labelHelps;
    private String module;
    private String field_mark;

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
    /**
     * Stores the caller's list itself, not a copy, so later edits to that list show through
     * getLabels. The same holds for every list setter in this class.
     */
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
