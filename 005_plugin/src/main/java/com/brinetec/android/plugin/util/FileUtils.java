/*
 * Gives the image folder under PathUtils.getDataDir and photo names based on the current time.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;

import java.io.File;

/**
 * Where the photos go (res/xml/brinetec_file_paths.xml shares it with the camera app), and their names.
 */
public class FileUtils {

    public static File getImageDir(Context context) {
        File dir = new File(PathUtils.getDataDir(context), "image");
        // The mkdirs result is not checked; the directory is returned either way.
        dir.mkdirs();
        return dir;
    }

    /** A new name, without extension. */
    public static String createFileName() {
        // Two calls within the same millisecond get the same name.
        return "IMG_" + System.currentTimeMillis();
    }
}
