/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package com.bmob.btp.callback;

public interface DownloadListener {

	void onSuccess(String localPath);

	void onProgress(String localPath, int percent);

	void onError(int code, String msg);
}
