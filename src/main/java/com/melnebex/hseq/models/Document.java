/*
 * Gson fills the fields from the server's document list. Only the four filter fields have setters,
 * so a filter is built by setting those on a fresh Document. A Document is Serializable together
 * with its Enclosure list, so it can be serialized whole.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * A controlled document from the server (Gson); also used as the list filter, of which title,
 * content, category and document_type are read. type is "Link" (document_url), "Upload"
 * (enclosures) or anything else (content only); update_date is epoch seconds as a string;
 * has_read is "yes" once read; star is "1" (or true) for a starred document.
 */
public class Document implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String category;
    private String document_type;
    private String type;
    /**
     * The value is in seconds, not milliseconds: multiply by 1000 before building a
     * java.util.Date, e.g. "1500000000" becomes 1500000000000 ms.
     */
    private String update_date;
    /**
     * The value is compared as text; anything but "yes", null included, means unread.
     */
    private String has_read;
    private String star;
    private String last_changes;
    private String document_url;
    /**
     * Read for documents of type "Upload". Gson leaves it null when the JSON has no such field, so
     * check it before iterating.
     */
    private List<Enclosure> enclosures;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    /**
     * Never null: a document without a type gives "", which the screens show as plain text.
     */
    public String getType() {
        return type != null ? type : "";
    }

    public String getUpdate_date() {
        return update_date;
    }

    public String getHas_read() {
        return has_read;
    }

    /**
     * Gson reads a JSON "1", 1 or true into the star text; each of them counts as starred.
     */
    public boolean isStar() {
        // equalsIgnoreCase also accepts "TRUE". Null, "0" and "false" all give false.
        return "1".equals(star) || "true".equalsIgnoreCase(star);
    }

    public String getLast_changes() {
        return last_changes;
    }

    public String getDocument_url() {
        return document_url;
    }

    public List<Enclosure> getEnclosures() {
        return enclosures;
    }
}
