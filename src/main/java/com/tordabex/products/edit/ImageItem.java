package com.tordabex.products.edit;

import android.net.Uri;

/*
    Image item contains data of a local image.
 */

public class ImageItem
{
    /**
     * True when compression wrote a temp file; uri then points at that copy.
     */
    private boolean uploaded = false; // флаг, указывающий, что картинка пережата во временный файл
    /**
     * Sequence id given when the image was added; removeImageView matches on it.
     */
    private int id;
    private boolean isNewImage = false;
    private Uri uri; // путь к локальному файлу на устройстве пользователя

    ImageItem(boolean isNewImage, int id, Uri uri) {
        this.isNewImage = isNewImage;
        this.id = id;
        this.uri = uri;
    }

    ImageItem(boolean isNewImage, int id, Uri uri, boolean uploaded) {
        this(isNewImage, id, uri);
        this.uploaded = uploaded;
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isNewImage() {
        return isNewImage;
    }

}
