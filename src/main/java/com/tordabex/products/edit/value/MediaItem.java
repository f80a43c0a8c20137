/*
 * Describes one media entry, built either from remote details (source, title, label, thumbnail
 * URL) or from a title and a local Uri. Fields that the chosen constructor does not set stay null,
 * and only title and label can be changed afterwards.
 */
package com.tordabex.products.edit.value;

import android.net.Uri;

public class MediaItem {

    private String source;
    private String label;
    private String title;
    private String thumbnailUrl;
    private Uri imageUri;

    /**
     * Argument order is source, title, label, thumbnail.
     */
    public MediaItem(String source, String title, String label, String thumbnailUrl) {
        this.source = source;
        this.title = title;
        this.label = label;
        this.thumbnailUrl = thumbnailUrl;
    }

    public MediaItem(String title, Uri imageUri) {
        this.title = title;
        this.imageUri = imageUri;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getThumbnail() {
        return thumbnailUrl;
    }

    public Uri getImageUri() {
        return imageUri;
    }
}
