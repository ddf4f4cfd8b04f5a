/*
 * ActiveAndroid stores one row per gallery photo in the Photos table. A gallery's photos are found
 * through its photogalleryId, with deviceUrl used for display and originalUrl for the full image.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One photo of a news photo gallery (ActiveAndroid): photoId is the server's id, photogalleryId
 * the gallery it belongs to; deviceUrl is the screen-sized image and originalUrl the full one.
 */
@Table(name = "Photos")
public class Photo extends Model {

    @Column(name = "photoId")
    public String photoId;

    @Column(name = "photogalleryId")
    public String photogalleryId;

    @Column(name = "title")
    public String title;

    @Column(name = "originalUrl")
    public String originalUrl;

    @Column(name = "deviceUrl")
    public String deviceUrl;

    /**
     * Stored as a java.util.Date; ActiveAndroid converts it to and from a column value.
     */
    @Column(name = "creationDate")
    public Date creationDate;
}
