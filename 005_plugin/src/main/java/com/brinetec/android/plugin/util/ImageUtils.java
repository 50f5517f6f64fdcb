/*
 * compress decodes the source image and re-encodes it as JPEG with falling quality until it fits
 * the size limit. It then writes the bytes to destPath and leaves the source file as it is.
 */
package com.brinetec.android.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.pub.AppConstants;
import com.brinetec.android.plugin.pub.PluginConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Photos: the camera's picture made a JPEG of at most PhotoSize KB (config, default 500).
 */
public class ImageUtils {

    public static File compress(String destPath, File src) throws Exception {
        int maxKb = 500;
        try {
            // A missing or non-numeric PhotoSize keeps the 500 KB default after the error is
            // logged.
            maxKb = Integer.parseInt(PluginConfig.getConfigValue(AppContext.getContext(), AppConstants.PHOTO_SIZE_KEY));
        } catch (Exception e) {
            Logger.error(ExceptionUtils.getStackTraceString(e));
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality goes 100, 90, down to 10. With a 1 KB limit of 1024 bytes, an encoding still
        // above it at quality 10 is written anyway.
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File dest = new File(destPath);
        FileOutputStream file = new FileOutputStream(dest);
        try {
            out.writeTo(file);
        } finally {
            file.close();
        }
        return dest;
    }
}
