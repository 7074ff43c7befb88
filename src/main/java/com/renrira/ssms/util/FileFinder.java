package com.renrira.ssms.util;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded files live: files dir / folder / pk + "_" + fileName.
 */
public class FileFinder {

    public static File getFile(Context context, String fileName, long pk, String folder) {
        return new File(new File(context.getFilesDir(), folder), pk + "_" + fileName);
    }

    /**
     * True when that file has already been downloaded. The type does not take part in the name.
     */
    public static boolean findFile(Context context, String fileName, String ctype, long pk, String folder) {
        return getFile(context, fileName, pk, folder).isFile();
    }
}
