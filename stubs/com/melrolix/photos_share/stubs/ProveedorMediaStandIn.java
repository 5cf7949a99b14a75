package com.melrolix.photos_share.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media provider (authority "media", part of the host, not rebuilt). For
 * an app that targets an SDK below 30, Android hands a camera or crop intent's file:// EXTRA_OUTPUT
 * to the media scanner first; this one answers with the file's own Uri, so the app's file stays
 * where the app asked for it. It also holds the device's images, as the gallery sees them: an image
 * inserted into Images.Media.EXTERNAL_CONTENT_URI with its DATA path gets the Uri
 * content://media/external/images/media/<n>, whose query answers that DATA column and whose
 * openFile opens that file for reading. Register it with Robolectric.setupContentProvider(..., "media").
 */
public class ProveedorMediaStandIn extends ContentProvider {

    /** Each image's Uri and its DATA path. */
    private final Map<Uri, String> imagenes = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle out = new Bundle();
        // arg is the scanned file's path.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        String ruta = imagenes.get(uri);
        if (ruta != null) {
            cursor.addRow(new Object[] {ruta});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String ruta = imagenes.get(uri);
        if (ruta == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(ruta), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        Uri imagen = ContentUris.withAppendedId(uri, imagenes.size() + 1);
        imagenes.put(imagen, values.getAsString(MediaStore.Images.Media.DATA));
        return imagen;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
