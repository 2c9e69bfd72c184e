/*
 * Caches the child views of a list row in a SparseArray stored as the row's tag, so findViewById
 * runs once per id per row. The row's tag must be null or such an array, otherwise the cast throws
 * ClassCastException.
 */
package com.telnevex.libai.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行内子控件的缓存，保存在行视图的 tag 中
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
