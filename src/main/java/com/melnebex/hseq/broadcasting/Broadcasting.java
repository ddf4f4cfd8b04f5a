/*
 * Gson fills the fields by reflection from JSON keys of the same name, so has_read must keep the
 * server's snake_case name. There are no setters.
 */
package com.melnebex.hseq.broadcasting;

import java.io.Serializable;

/**
 * A broadcast message from the server (Gson), passed to BroadcastingActivity as an extra. content
 * is HTML, date is epoch seconds as a string, has_read is "yes" once read, and star is "1" (or
 * true) for a starred message.
 */
public class Broadcasting implements Serializable {

    /**
     * Fixed so that an instance serialized into an Intent extra still reads back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String date;
    /**
     * Kept as text: Gson reads a JSON "1", 1 or true into it, and isStar works out the flag.
     */
    private String star;
    private String has_read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    /**
     * "1", "TRUE" and "true" give true; "0", "false" or null give false.
     */
    public boolean isStar() {
        return "1".equals(star) || "true".equalsIgnoreCase(star);
    }

    public String getHas_read() {
        return has_read;
    }
}
