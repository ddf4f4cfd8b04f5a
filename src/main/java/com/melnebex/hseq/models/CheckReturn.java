/*
 * Gson fills the inherited ret, code and id together with the three check-in/out fields from the
 * server's JSON. Callers test isSuccess before they read the ids or the times.
 */
package com.melnebex.hseq.models;

/**
 * Server answer (Gson) to an upload, an iaAdd post or a check-in/out: ret is "ok" on success; id
 * is the stored report's or check's id, inout_id the check-in/out row's id, and check_in and
 * check_out are epoch-millisecond strings.
 */
public class CheckReturn extends ReturnModel {

    private String inout_id;
    private String check_in;
    private String check_out;

    /**
     * True when ret is "ok"; the answer has no separate success field.
     */
    public boolean isSuccess() {
        return "ok".equals(getRet());
    }

    public String getInout_id() {
        return inout_id;
    }

    public String getCheck_in() {
        return check_in;
    }

    public String getCheck_out() {
        return check_out;
    }
}
