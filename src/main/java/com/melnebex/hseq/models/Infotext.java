/*
 * Unlike Event and Infopage, this class keeps one language per row, so the screen picks the row
 * whose language matches and shows its content. No fallback language is built in here.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The about text (ActiveAndroid) in one language: one row per language key ("en", "no", …),
 * content is HTML.
 */
@Table(name = "Infotexts")
public class Infotext extends Model {

    @Column(name = "language")
    public String language;

    @Column(name = "content")
    public String content;
}
