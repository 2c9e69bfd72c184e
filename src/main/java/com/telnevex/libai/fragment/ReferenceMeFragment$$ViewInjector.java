/*
 * Binds and unbinds ReferenceMeFragment's emojiFrameLayout: inject runs the base class binding,
 * then finds the required view R.id.emoji_keyboard_base_list and casts it into the field; reset
 * clears the base bindings and nulls the field.
 */
package com.telnevex.libai.fragment;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.telnevex.libai.R;
import com.telnevex.libai.base.BaseListFragment$$ViewInjector;

public class ReferenceMeFragment$$ViewInjector<T extends ReferenceMeFragment> extends BaseListFragment$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.emoji_keyboard_base_list, "field 'emojiFrameLayout'");
    target.emojiFrameLayout = finder.castView(view, R.id.emoji_keyboard_base_list, "field 'emojiFrameLayout'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.emojiFrameLayout = null;
  }
}
