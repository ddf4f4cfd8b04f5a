/*
 * ActiveAndroid maps each annotated public field to a column of the Events table and stores rows
 * through Model's save. The two getters turn the JSON language maps into display text through
 * LocalizedText.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A news item (ActiveAndroid), stored by the downloader and read back by the news screens.
 * eventId is the server's id; read is 1 once opened and sent 1 once the read was reported.
 * Title and content are per language: titles and contents hold JSON text of a {language: text}
 * map, set whole.
 */
@Table(name = "Events")
public class Event extends Model {

    @Column(name = "eventId")
    public String eventId;

    @Column(name = "startDate")
    public Date startDate;

    /**
     * To change one language, replace the whole JSON text. The getters parse it on every call and
     * fall back to the raw text when it is not a JSON object.
     */
    @Column(name = "titles")
    public String titles;

    @Column(name = "contents")
    public String contents;

    @Column(name = "photoThumb")
    public String photoThumb;

    @Column(name = "photoOriginal")
    public String photoOriginal;

    @Column(name = "photoDevice")
    public String photoDevice;

    /**
     * Matches Photo.photogalleryId: the gallery's photos are the Photo rows with this value.
     */
    @Column(name = "photogalleryId")
    public String photogalleryId;

    /**
     * Both flags start at 0 on a newly built row, so a freshly downloaded item counts as unread
     * and unreported.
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
        return LocalizedText.get(contents, lang);
    }
}
