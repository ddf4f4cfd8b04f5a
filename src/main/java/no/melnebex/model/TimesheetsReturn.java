/*
 * Gson fills only id from the answer's "id" member and ignores the rest; a missing id leaves 0.
 */
package no.melnebex.model;

/**
 * Gson model of the timeSheetAdd answer, for example {"ret":"ok","code":"0","id":12}.
 */
public class TimesheetsReturn {

    /** The id the server gave the timesheet. */
    private int id;

    public int getId() {
        return id;
    }
}
