package com.melrolix.photos_share.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for the device's media provider (authority "media", part of the host, not rebuilt). For
 * an app that targets an SDK below 30, Android hands a camera or crop intent's file:// EXTRA_OUTPUT
 * to the media scanner first; this one answers with the file's own Uri, so the app's file stays
 * where the app asked for it. Register it with Robolectric.setupContentProvider(..., "media").
 */
public class ProveedorMediaStandIn extends ContentProvider {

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
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
