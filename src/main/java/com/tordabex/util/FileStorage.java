package com.tordabex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.tordabex.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Files of the app: text files in its private storage (the widget's last data), and the name,
 * size and type of files and picked content that are uploaded.
 */
public class FileStorage {

    /**
     * The text of a private file of the app, or null when it does not exist or cannot be read.
     */
    public static String readString(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.openFileInput(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            Logger.error(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * The file extension of picked content, from its type or else its name; "jpg" when neither
     * tells.
     */
    public static String getExtension(Uri uri) {
        String extension = null;
        if (uri != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String type = MainApp.getInstance().getContentResolver().getType(uri);
                if (type != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                }
            }
            if (extension == null) {
                String name = uri.getLastPathSegment();
                if (name != null && name.lastIndexOf('.') >= 0) {
                    extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                }
            }
        }
        return extension == null || extension.isEmpty() ? "jpg" : extension;
    }

    /**
     * The size in bytes of picked content or a file, or 0 when it cannot be told.
     */
    public static long getSize(Uri uri) {
        if (uri == null) {
            return 0;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = MainApp.getInstance().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                Logger.error(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }
        String path = uri.getPath();
        return path == null ? 0 : new File(path).length();
    }

    /**
     * The MIME type of a file to upload, from its name; null when unknown.
     */
    public static String getMimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            }
        }
        return type;
    }
}
