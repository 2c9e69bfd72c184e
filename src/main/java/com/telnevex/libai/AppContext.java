package com.telnevex.libai;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.cache.CacheManager;
import com.telnevex.libai.util.DBManager;
import com.telnevex.libai.util.ImageUtils;
import com.telnevex.libai.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局应用程序：诗歌数据库、设置、登录状态和缓存的映射表
 */
public class AppContext extends Application {

	public static final String DB_NAME = "libaiquanji.db3";
	private static final String SERVER_TO_LOCAL_IMAGE = "server_to_local_image";
	private static final String USER_MAP = "user_map";
	private static final String ORIGINAL_COLLECTIONS = "original_collections";
	private static final String TOPIC_COLLECTIONS = "topic_collections";
	private static final String[] KEY_LISTS = {null, null, "ORIGINAL_KEY_LIST", "TOPIC_KEY_LIST"};

	private static AppContext instance;
	private static SQLiteDatabase dataBase;
	private static DBManager dbManager;
	private static Map<String, String> serverToLocalImageMap;
	private static Map<String, User> userMap;
	private static Map<String, List<String>> originalCollectionsMap;
	private static Map<String, List<String>> topicCollectionsMap;
	private static Map<Integer, List<String>> cacheKeyListMap = new HashMap<Integer, List<String>>();

	private User loginUser;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		dataBase = openDataBase();
		dbManager = new DBManager();
		serverToLocalImageMap = readMap(SERVER_TO_LOCAL_IMAGE);
		userMap = readMap(USER_MAP);
		originalCollectionsMap = readMap(ORIGINAL_COLLECTIONS);
		topicCollectionsMap = readMap(TOPIC_COLLECTIONS);
		for (int tabType = 2; tabType < KEY_LISTS.length; tabType++) {
			List<String> keys = (List<String>) CacheManager.readObject(this, KEY_LISTS[tabType]);
			cacheKeyListMap.put(tabType, keys == null ? new ArrayList<String>() : keys);
		}
		loginUser = BmobUser.getCurrentUser(this, User.class);
	}

	/** 打开files目录下的诗歌库，首次启动时由assets中的SQL建立 */
	private SQLiteDatabase openDataBase() {
		File file = new File(getFilesDir(), DB_NAME);
		boolean exists = file.exists();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (!exists) {
			try {
				InputStream in = getAssets().open("libai.sql");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				in.close();
				db.beginTransaction();
				for (String sql : out.toString("UTF-8").split(";\\s*\n")) {
					if (sql.trim().length() > 0)
						db.execSQL(sql);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (IOException e) {
				throw new IllegalStateException("poem data missing", e);
			}
		}
		return db;
	}

	@SuppressWarnings("unchecked")
	private <K, V> Map<K, V> readMap(String key) {
		Serializable seri = CacheManager.readObject(this, key);
		return seri instanceof Map ? (Map<K, V>) seri : new HashMap<K, V>();
	}

	public static AppContext getInstance() {
		return instance;
	}

	public static SQLiteDatabase getDataBase() {
		return dataBase;
	}

	public static DBManager getDbManager() {
		return dbManager;
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences("libai", Context.MODE_PRIVATE);
	}

	public static boolean get(String key, boolean defValue) {
		return instance.getPreferences().getBoolean(key, defValue);
	}

	public String getProperty(String key) {
		return getPreferences().getString(key, "");
	}

	public void setProperty(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public boolean isLogin() {
		return loginUser != null;
	}

	public User getLoginUser() {
		return loginUser;
	}

	public String getLoginUid() {
		return loginUser == null ? "" : loginUser.getObjectId();
	}

	/** 登录成功后保存当前用户 */
	public void saveLoginInfo(User user) {
		loginUser = user;
	}

	/** 注销：清除当前用户 */
	public void cleanLoginInfo() {
		BmobUser.logOut(this);
		loginUser = null;
	}

	public static Map<String, String> getServerToLocalImageMap() {
		return serverToLocalImageMap;
	}

	public static Map<String, User> getUserMap() {
		return userMap;
	}

	public static Map<String, List<String>> getOriginalCollectionsMap() {
		return originalCollectionsMap;
	}

	public static Map<String, List<String>> getTopicCollectionsMap() {
		return topicCollectionsMap;
	}

	public static Map<Integer, List<String>> getCacheKeyListMap() {
		return cacheKeyListMap;
	}

	public static void saveCacheAMapUser() {
		CacheManager.saveObject(instance, (Serializable) userMap, USER_MAP);
	}

	public static void saveOrignalCollectionToCache() {
		CacheManager.saveObject(instance, (Serializable) originalCollectionsMap, ORIGINAL_COLLECTIONS);
	}

	public static void saveTopicCollectionToCache() {
		CacheManager.saveObject(instance, (Serializable) topicCollectionsMap, TOPIC_COLLECTIONS);
	}

	/** 删除某栏目（2原创，3讨论）缓存的所有页，并清空它的key列表 */
	public static void clearCache(int tabType) {
		List<String> keys = cacheKeyListMap.get(tabType);
		if (keys == null)
			return;
		for (String key : keys) {
			CacheManager.deleteCacheData(instance, key);
		}
		keys.clear();
		CacheManager.saveObject(instance, (Serializable) keys, KEY_LISTS[tabType]);
	}

	/** 显示用户头像：已下载的直接显示，否则下载后记入映射表；没有头像则保留默认头像 */
	public static void setUserFaceImage(User user, final ImageView imageView) {
		if (user == null || StringUtils.isEmpty(user.getAvatar()))
			return;
		final String avatar = user.getAvatar();
		String localPath = serverToLocalImageMap.get(avatar);
		if (localPath != null && new File(localPath).exists()) {
			imageView.setImageBitmap(ImageUtils.getBitmapByPath(localPath));
			return;
		}
		BmobProFile.getInstance(instance).download(avatar, new DownloadListener() {
			@Override
			public void onSuccess(String path) {
				imageView.setImageBitmap(ImageUtils.getBitmapByPath(path));
				serverToLocalImageMap.put(avatar, path);
				CacheManager.saveObject(instance, (Serializable) serverToLocalImageMap, SERVER_TO_LOCAL_IMAGE);
			}

			@Override
			public void onProgress(String path, int progress) {
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
	}

	public static void showToast(String message) {
		Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
	}

	public static void showToast(int resId) {
		showToast(instance.getString(resId));
	}

	public static void showToastShort(String message) {
		Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(int resId) {
		showToastShort(instance.getString(resId));
	}
}
