package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * A news photo gallery (ActiveAndroid); the settings' reset clears the table. A gallery's photos
 * are the Photo rows with its photogalleryId.
 */
@Table(name = "Photogalleries")
public class Photogallery extends Model {
}
