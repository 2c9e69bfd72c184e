/*
 * Declares an empty public class with no fields, methods or supertype.
 */
package com.telnevex.libai.fragment;

public class TweetLikeUsersFragment {
}
