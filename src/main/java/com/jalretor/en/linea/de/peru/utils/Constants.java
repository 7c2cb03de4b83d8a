/*
 * Decodes the given image resource into a Bitmap using the context's resources.
 */
package com.jalretor.en.linea.de.peru.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Constants {

    public static Bitmap getDefaultAlbumArt(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
