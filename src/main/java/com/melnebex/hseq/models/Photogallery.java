package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A news photo gallery (ActiveAndroid); its photos are the Photo rows with the same
 * photogalleryId.
 */
@Table(name = "Photogalleries")
public class Photogallery extends Model {

    @Column(name = "photogalleryId")
    public String photogalleryId;

    public Photogallery() {
        super();
    }
}
