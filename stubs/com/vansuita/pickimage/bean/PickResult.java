// Stands in for PickResult of vansuita PickImage (not served): the picked image.
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;
import android.net.Uri;

public class PickResult {

    private final Bitmap bitmap;
    private final Uri uri;

    public PickResult(Bitmap bitmap, Uri uri) {
        this.bitmap = bitmap;
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The gallery image's address; null for a camera picture. */
    public Uri getUri() {
        return uri;
    }
}
