/*
 * Finds the plug-in data folder and deletes folder trees.
 */
package com.brinetec.android.plugin.util;

import android.content.Context;

import com.brinetec.android.plugin.pub.PluginUtil;

import java.io.File;

/**
 * The plug-in's folder for its temporary files, deleted when it exits.
 */
public class PathUtils {

    public static File getDataDir(Context context) {
        return new File(PluginUtil.getFileDir(context.getExternalFilesDir(null).getPath()));
    }

    public static void deleteDir(File dir) {
        // Children go first because File.delete fails on a non-empty directory. listFiles gives
        // null for a plain file, which is then deleted directly, and failed deletes are ignored.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
