/* Stand-in for the Bmob SDK and its cloud, working on a local store (see cn.bmob.v3.LocalStore). */
package cn.bmob.v3.listener;

public abstract class UpdateListener extends ResultListener {
}
