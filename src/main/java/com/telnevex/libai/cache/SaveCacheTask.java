/*
 * Runs CacheManager.saveObject on a background thread, holding the Context only weakly so the task
 * does not keep it alive.
 */
package com.telnevex.libai.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * 后台保存缓存
 */
public class SaveCacheTask extends AsyncTask<Void, Void, Void> {
    private final WeakReference<Context> mContext;
    private final Serializable seri;
    private final String key;

    public SaveCacheTask(Context context, Serializable seri, String key) {
        mContext = new WeakReference<Context>(context);
        this.seri = seri;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If the Context was collected, null is passed and CacheManager uses the application
        // instance; the save result is dropped.
        CacheManager.saveObject(mContext.get(), seri, key);
        return null;
    }
}
