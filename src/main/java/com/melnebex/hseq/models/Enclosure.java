/*
 * Gson fills both fields from a document's enclosure list. The class has getters only, so nothing
 * else sets them.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A file attached to a Document (Gson): picpath is the URL it is downloaded from, filename the
 * name it is saved under.
 */
public class Enclosure implements Serializable {

    private static final long serialVersionUID = 1L;

    private String picpath;
    private String filename;

    public String getPicpath() {
        return picpath;
    }

    public String getFilename() {
        return filename;
    }
}
