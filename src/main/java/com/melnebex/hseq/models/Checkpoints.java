/*
 * The screen that opens a checkpoint builds this object, and the opened screen reads it back. The
 * whole list travels with the index, so the receiver gets both the checkpoints and which one is
 * meant.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Intent extra that carries a report's checkpoint list and the position of the one to show.
 */
public class Checkpoints implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<Checkpoint> checkpoints;
    /**
     * The index is not checked against the list size, so the caller must keep it in range; for
     * example, 0 is the first of 3 checkpoints and 2 the last.
     */
    private int index;

    /**
     * Copies the list into an ArrayList, so the extra serializes whatever list the caller holds;
     * null gives an empty list.
     */
    public Checkpoints(List<Checkpoint> checkpoints, int index) {
        this.checkpoints = checkpoints != null ? new ArrayList<Checkpoint>(checkpoints) : new ArrayList<Checkpoint>();
        this.index = index;
    }

    public List<Checkpoint> getCheckpoints() {
        // Returns the held copy itself, so a change made through it changes the extra's list.
        return checkpoints;
    }

    public int getIndex() {
        return index;
    }
}
