/*
 * Reads images from local files into Bitmaps, either at full size or reduced to fit a box. Both
 * methods return null instead of throwing when the file is missing or cannot be decoded.
 */
package com.telnevex.libai.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 图片工具类
 */
public class ImageUtils {

    /**
     * 读取本地图片，文件不存在或无法解码时返回 null
     */
    public static Bitmap getBitmapByPath(String filePath) {
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists())
            return null;
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * 读取缩略图，结果不超过 width × height（保持宽高比）
     */
    public static Bitmap loadImgThumbnail(String filePath, int width, int height) {
        if (StringUtils.isEmpty(filePath) || width <= 0 || height <= 0)
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call reads only the header into outWidth and
        // outHeight; an unreadable file leaves them not positive.
        BitmapFactory.decodeFile(filePath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        int sampleSize = 1;
        // Doubles the power-of-two sample size while halving once more still covers the box; e.g.
        // 4000×3000 into 500×500 stops at 4, decoding about 1000×750.
        while (opts.outWidth / (sampleSize * 2) >= width && opts.outHeight / (sampleSize * 2) >= height)
            sampleSize *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null)
            return null;
        // Exact fit: in that case scale = min(500/1000, 500/750) = 0.5, giving 500×375; max(1,
        // ...) keeps each side at least one pixel.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1)
            return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can return its input, and that bitmap must not be recycled because it
        // is the result.
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }
}
