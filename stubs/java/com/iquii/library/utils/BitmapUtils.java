/* Stand-in for the iquii library's BitmapUtils (not the real library). */
package com.iquii.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the file subsampled by a power of two: halving goes on while the decoded pixels
     * (4 bytes each) exceed maxBytes and the shorter side stays at least size. Returns null only
     * if the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, int size, int maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        int sample = 1;
        while (Math.min(w, h) / (sample * 2) >= size && (long) (w / sample) * (h / sample) * 4 > maxBytes) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
