/*
 * Pairs one Check with a list of CheckItem entries through plain accessors; the list is stored and
 * returned as given and stays null until set.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

public class CheckList implements Serializable {

    private Check check;
    private List<CheckItem> inouts;

    public Check getCheck() {
        return check;
    }

    public void setCheck(Check check) {
        this.check = check;
    }

    public List<CheckItem> getInouts() {
        return inouts;
    }

    public void setInouts(List<CheckItem> inouts) {
        this.inouts = inouts;
    }
}
