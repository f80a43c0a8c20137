/*
 * Shrinks a picked image so it fits a byte limit before upload. saveImage starts one
 * ImageCompressTask per call: onPreExecute reports onSaveStarted on the UI thread, doInBackground
 * re-encodes the bitmap as JPEG at falling quality, and onPostExecute hands the ImageItem, or null
 * on failure, to onImageSaved. A file already under the limit keeps its original uri; otherwise
 * the last encoding is written to a temp file whose uri replaces it.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.tordabex.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressorImpl implements ImageSaver
{
    @Override
    public void saveImage(Bitmap bitmap, Uri uri, long id, int num, long maxBytes, boolean isNew, Callback callback) {
        new ImageCompressTask(uri, id, num, maxBytes, isNew, callback).execute(bitmap);
    }

    private static class ImageCompressTask extends AsyncTask<Bitmap, Void, ImageItem>
    {
        private Uri uri;
        private int imageIndex;
        private long productId;
        private long maxBytes = 0;
        private boolean isNewImage = false;
        private ImageSaver.Callback callback;

        private ImageCompressTask(Uri uri, long id, int num, long maxBytes, boolean isNew, ImageSaver.Callback callback) {
            this.uri = uri;
            this.productId = id;
            this.imageIndex = num;
            this.maxBytes = maxBytes;
            this.isNewImage = isNew;
            this.callback = callback;
        }

        protected void onPreExecute()
        {
            callback.onSaveStarted(isNewImage);
        }

        protected ImageItem doInBackground(Bitmap... params)
        {
            // A null result reaches onImageSaved, which treats it as an image that could not be
            // stored.
            if (params == null || params[0] == null || isCancelled())
                return null;

            //store highest possible quality
            return compressBitmap(params[0]);
        }

        protected void onPostExecute(ImageItem item) {
            deliverResult(item);
        }

        protected void deliverResult(ImageItem result) {
            callback.onImageSaved(result, isNewImage);

        }

        private ImageItem compressBitmap(Bitmap bitmap)
        {
            File imgFile = new File(ImageLoader.getPathFromUri(uri));

            if (!imgFile.exists()) {
                timber.log.Timber.e("Image not exists");
                return null;
            }

            long fileSize = imgFile.length();

            // Image size is valid
            if (fileSize < maxBytes) {
                // The check uses the file on disk, not the bitmap; with maxBytes 0 or less it can
                // never pass, so the bitmap is re-encoded.
                return new ImageItem(isNewImage, imageIndex, uri);
            }

            boolean uploaded = false;
            int quality = 100;

            // Temp output stream for compressing
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each pass encodes at the current quality, then lowers it by 5, trying 100, 95, down
            // to 15, at most 18 passes. The loop stops once the output fits, once quality reaches
            // 10, or after the first pass when maxBytes is 0 or less; if quality 15 is still too
            // large, that oversized encoding is kept.
            do {
                // Compress the image
                try {
                    out.flush();
                } catch (IOException e) {
                    timber.log.Timber.e(e);
                }
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                quality -= 5;

            } while (maxBytes > 0 && quality > 10 && out.size() > maxBytes);

            // Save temp image to device
            if (quality <= 95) {
                // The loop runs at least once, leaving quality at 95 or below, so a temp file is
                // written whenever the size check above did not return.
                uploaded = true;
                try {
                    File tempFile = File.createTempFile("img_" + productId + "_", "." + ImageLoader.getExtension(uri));
                    // uri is reassigned before writing, so the returned ImageItem points at the
                    // temp file; an IOException while creating or writing it returns null instead.
                    uri = Uri.fromFile(tempFile);

                    // Store byte array
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        fos.write(out.toByteArray());
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    timber.log.Timber.e(e);
                    return null;
                }
            }

            return new ImageItem(isNewImage, imageIndex, uri, uploaded);
        }
    }
}
