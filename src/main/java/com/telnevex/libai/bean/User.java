/*
 * Bmob user with one extra field, avatar, which has a getter but no setter here.
 */
package com.telnevex.libai.bean;

import cn.bmob.v3.BmobUser;

/** 用户：avatar 是头像在服务器上的文件名 */
public class User extends BmobUser {

	private String avatar;

	public String getAvatar() {
		return avatar;
	}
}
