/*
 * Builds the app's file locations: an app directory and a temporary directory, each under external
 * storage when it is mounted and under a fixed /data/data path otherwise, created when missing. A
 * helper joins a name to a parent directory.
 */
package app.common;

import android.os.Environment;

import java.io.File;

/**
 * File management
 */
public class FileUtils {

    public static File getAppDirectory() {

        File dir;
        // Any state other than MEDIA_MOUNTED, read-only included, falls back to the internal path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            dir = new File(sdDir + "/自采清单");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            dir = new File("/data/data/自采清单");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * 获取目录内的文件
     */
    public static File resolveFile(File parent, String fileName) {
        // A null parent or a blank name gives null instead of a File, so callers must check.
        if (parent == null || StringUtils.INSTANCE.isBlank(fileName)) {
            return null;
        }
        File file = new File(parent, fileName);
        return file;

    }

    /**
     * 获取临时目录
     */
    public static File getTempDirectory() {
        File tempDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            tempDir = new File(sdDir + "/dgj/temporary");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        } else {
            tempDir = new File("/data/data/" + "dgj/temporary");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }
        return tempDir;
    }
}
