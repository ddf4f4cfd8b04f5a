/*
 * Holder for the two strings as they come, with no check that value is one of the listed types.
 */
package com.melnebex.hseq.editor.model;

import java.io.Serializable;

/**
 * The answer type of an IA editor's checkpoints: value is "thumb", "number", "number_parent" or
 * "yesno"; value2 is the type's cp_type_value, e.g. the scale "1,2,3", or null.
 */
public class IACheckpointType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String value2;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
