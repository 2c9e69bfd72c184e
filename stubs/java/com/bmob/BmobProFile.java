/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package com.bmob;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;

import cn.bmob.v3.LocalStore;

public class BmobProFile {

	private final Context context;

	private BmobProFile(Context context) {
		this.context = context;
	}

	public static BmobProFile getInstance(Context context) {
		return new BmobProFile(context);
	}

	/** Copies the stored file to the app's cache dir and answers its path. */
	public void download(final String serverName, final DownloadListener listener) {
		final String path = LocalStore.download(context, serverName);
		if (listener == null) {
			return;
		}
		LocalStore.post(new Runnable() {
			@Override
			public void run() {
				if (path == null) {
					listener.onError(LocalStore.NOT_FOUND, "file not found: " + serverName);
				} else {
					listener.onProgress(path, 100);
					listener.onSuccess(path);
				}
			}
		});
	}
}
