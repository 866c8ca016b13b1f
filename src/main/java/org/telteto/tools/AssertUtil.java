/*
 * Wraps the application's assets in a lazily created singleton, to find a firmware file by part of
 * its name and then open or measure it.
 */
package org.telteto.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssertUtil {

    private static AssertUtil instance;
    private final AssetManager mAssets;

    private AssertUtil(Context context) {
        mAssets = context.getApplicationContext().getAssets();
    }

    public static AssertUtil getInstance(Context context) {
        if (instance == null) instance = new AssertUtil(context);
        return instance;
    }

    /**
     * Returns the first name under path that contains similar and ends with suffix. Gives null
     * when nothing matches or listing fails.
     */
    public String findTargetFiles(String similar, String suffix, String path) {
        try {
            for (String name : mAssets.list(path)) {
                if (name.contains(similar) && name.endsWith(suffix)) return name;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    public long getFileLengthFromAssets(String path, String fileName) {
        try (InputStream in = getFileFromAssets(path, fileName)) {
            // Gives -1 when the file can't be opened, because the null stream then throws inside
            // the try.
            return in.available();
        } catch (Exception e) {
            return -1;
        }
    }

    public InputStream getFileFromAssets(String path, String fileName) {
        try {
            // No separator is added, so path must end with "/".
            return mAssets.open(path + fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
