// Stand-in for the expansion-file downloader library (com.google.android.vending.expansion.downloader):
// expansion file names, checks of the files in the device's obb folder, and the files the downloader knows of.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class Helpers {
    // The files the downloader knows of: each file asked about through doesFileExist (name -> size),
    // the newest one of each kind (main / patch).
    private static final String KNOWN_FILES = "expansion_downloader_files";

    /** main.<version>.<package>.obb or patch.<version>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The device's obb folder for this package: <external storage>/Android/obb/<package>. */
    static File getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "obb" + File.separator + c.getPackageName());
    }

    /**
     * True when the file is in the obb folder at the given size; a file of another size is deleted
     * when deleteFileOnMismatch. The downloader remembers the file as one it has to deliver, in place
     * of an older file of the same kind.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        SharedPreferences known = c.getSharedPreferences(KNOWN_FILES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = known.edit();
        String kind = fileName.split("\\.")[0] + ".";
        for (String name : known.getAll().keySet()) {
            if (name.startsWith(kind)) {
                editor.remove(name);
            }
        }
        editor.putLong(fileName, fileSize).apply();
        return isDelivered(c, fileName, fileSize, deleteFileOnMismatch);
    }

    /** True when every file the downloader knows of is in the obb folder at its size. */
    static boolean knownFilesDelivered(Context c) {
        for (Map.Entry<String, ?> file : c.getSharedPreferences(KNOWN_FILES, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!isDelivered(c, file.getKey(), (Long) file.getValue(), false)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDelivered(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
