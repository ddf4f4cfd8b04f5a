/*
 * ActiveAndroid stores each info page as a row of the Infopages table, one column per annotated
 * field. The sort column gives the list order, and the two getters resolve the per-language JSON
 * through LocalizedText.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An info page (ActiveAndroid), stored by the downloader and shown in sort order. infopageId is
 * the server's id; read is 1 once shown and sent 1 once the read was reported. Title and content
 * (HTML) are per language: titles and contents hold JSON text of a {language: text} map, set
 * whole.
 */
@Table(name = "Infopages")
public class Infopage extends Model {

    @Column(name = "infopageId")
    public String infopageId;

    /**
     * The order key from the server; the pages are listed by this value, not by infopageId.
     */
    @Column(name = "sort")
    public int sort;

    @Column(name = "titles")
    public String titles;

    @Column(name = "contents")
    public String contents;

    @Column(name = "photoThumb")
    public String photoThumb;

    @Column(name = "photoOriginal")
    public String photoOriginal;

    /**
     * Both flags start at 0, so a newly stored page stays unread and unreported until they are set
     * to 1.
     */
    @Column(name = "read")
    public int read = 0;

    @Column(name = "sent")
    public int sent = 0;

    /**
     * The title in lang, else in English, else the first one there is; never null.
     */
    public String getTitle(String lang) {
        return LocalizedText.get(titles, lang);
    }

    /**
     * The content in lang, else in English, else the first one there is; never null.
     */
    public String getContent(String lang) {
        // The HTML is returned unparsed; LocalizedText treats it only as a text value inside the
        // map.
        return LocalizedText.get(contents, lang);
    }
}
