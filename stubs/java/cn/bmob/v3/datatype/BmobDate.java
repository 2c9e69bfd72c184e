/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A date compared as its "yyyy-MM-dd HH:mm:ss" text. A null date gives no condition in less/greater queries. */
public class BmobDate implements Serializable {

	private final String date;

	public BmobDate(Date date) {
		this.date = date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public String getDate() {
		return date;
	}
}
