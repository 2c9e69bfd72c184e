/*
 * Turns emoji codes in text into inline images: each occurrence of a code in EMOJI_CODES gets an
 * ImageSpan of the drawable at the same index in EMOJI_RES.
 */
package com.telnevex.libai.emoji;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.telnevex.libai.R;

/**
 * 表情显示：把文本中的表情代码替换为表情图片
 */
public class InputHelper {
    private static final String[] EMOJI_CODES = {"[微笑]", "[大笑]", "[哭]", "[怒]", "[赞]", "[心]"};
    /**
     * Parallel to EMOJI_CODES; both arrays must keep the same length and order.
     */
    private static final int[] EMOJI_RES = {R.drawable.emoji_0, R.drawable.emoji_1, R.drawable.emoji_2,
            R.drawable.emoji_3, R.drawable.emoji_4, R.drawable.emoji_5};
    private static final int EMOJI_SIZE = 40;

    public static Spannable displayEmoji(Resources res, String s) {
        if (s == null)
            return new SpannableString("");
        SpannableString spannable = new SpannableString(s);
        for (int i = 0; i < EMOJI_CODES.length; i++) {
            String code = EMOJI_CODES[i];
            // Each search starts after the previous match, so matches never overlap: in [赞][赞] the
            // code is found at 0 and 3, giving two spans.
            for (int start = s.indexOf(code); start >= 0; start = s.indexOf(code, start + code.length())) {
                Drawable drawable = res.getDrawable(EMOJI_RES[i]);
                drawable.setBounds(0, 0, EMOJI_SIZE, EMOJI_SIZE);
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start,
                        start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
