/* Stand-in for the Bmob SDK and its cloud, working on a local store (see LocalStore). */
package cn.bmob.v3;

import android.content.Context;

/** A device: its installationId is kept in the app's preferences and registered in table "BmobInstallation". */
public class BmobInstallation extends BmobObject {

	private String installationId;

	public static String getInstallationId(Context context) {
		return LocalStore.installationId(context);
	}

	public static BmobQuery<BmobInstallation> getQuery() {
		return new BmobQuery<BmobInstallation>(BmobInstallation.class);
	}
}
