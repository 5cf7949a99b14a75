package com.melrolix.photos_share.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the device's MediaStore.Images.Media.getBitmap (part of the host): Robolectric's own
 * shadow answers a made-up bitmap without reading anything; this one reads the image behind the Uri,
 * as the device does, so a file that can't be read fails with its IOException.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImagenes {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
