/*
 * Stores Serializable objects as files in the app cache directory, one per key, and reads them
 * back. saveObject writes through a temporary file, readObject drops files it cannot deserialize,
 * and isCacheDataFailure judges freshness by file modification time against a 12-hour limit.
 */
package com.telnevex.libai.cache;

import android.content.Context;

import com.telnevex.libai.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 数据缓存：对象序列化保存在应用缓存目录中，文件名为缓存 key
 */
public class CacheManager {

    /** 缓存有效期：12小时 */
    private static final long CACHE_TIME = 12 * 60 * 60 * 1000L;

    public static boolean saveObject(Context context, Serializable ser, String key) {
        File file = getFile(context, key);
        // Writing to a .tmp sibling first leaves the old cache file untouched until renameTo
        // replaces it.
        File tmp = new File(file.getPath() + ".tmp");
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(tmp));
            oos.writeObject(ser);
            oos.close();
            return tmp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            close(oos);
            // Drops the partial temporary file after any write error.
            tmp.delete();
            return false;
        }
    }

    /**
     * 读取缓存，不存在或无法读取时返回 null（无法读取的文件会被删除）
     */
    public static Serializable readObject(Context context, String key) {
        File file = getFile(context, key);
        if (!file.exists())
            return null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Serializable ser = (Serializable) ois.readObject();
            ois.close();
            return ser;
        } catch (Exception e) {
            e.printStackTrace();
            close(ois);
            // Unreadable or incompatible files are removed, so the next call returns null at the
            // exists check.
            file.delete();
            return null;
        }
    }

    public static boolean isExistDataCache(Context context, String key) {
        return getFile(context, key).exists();
    }

    /**
     * 缓存是否已失效（不存在或超过有效期）
     */
    public static boolean isCacheDataFailure(Context context, String key) {
        File file = getFile(context, key);
        // 12 hours is 43,200,000 ms; a file last written 13 hours ago is 46,800,000 ms old, so it
        // counts as failed.
        return !file.exists() || System.currentTimeMillis() - file.lastModified() > CACHE_TIME;
    }

    public static boolean deleteCacheData(Context context, String key) {
        return getFile(context, key).delete();
    }

    private static File getFile(Context context, String key) {
        if (context == null)
            context = AppContext.getInstance();
        // A null context falls back to the application instance; key poem/12 becomes file poem_12,
        // so keys differing only by / versus _ share one file.
        return new File(context.getCacheDir(), key.replace('/', '_'));
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
