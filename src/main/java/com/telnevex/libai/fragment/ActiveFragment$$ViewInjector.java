/*
 * Binds the view with id emoji_keyboard_base_list to ActiveFragment.emojiFrameLayout after the
 * base list fragment's own views are bound, and clears that field again on reset.
 */
package com.telnevex.libai.fragment;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.telnevex.libai.R;
import com.telnevex.libai.base.BaseListFragment$$ViewInjector;

// Generated code from Butter Knife. Do not modify!
public class ActiveFragment$$ViewInjector<T extends ActiveFragment> extends BaseListFragment$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // findRequiredView fails with the quoted field description when the layout lacks this id, so
    // the id must exist in the fragment's layout.
    view = finder.findRequiredView(source, R.id.emoji_keyboard_base_list, "field 'emojiFrameLayout'");
    target.emojiFrameLayout = (FrameLayout) finder.castView(view, R.id.emoji_keyboard_base_list, "field 'emojiFrameLayout'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.emojiFrameLayout = null;
  }
}
