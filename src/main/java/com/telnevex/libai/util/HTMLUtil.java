/*
 * Strips HTML tags from a string and drops whole script and style blocks, so
 * "<p>a<script>x</script>b</p>" becomes "ab".
 */
package com.telnevex.libai.util;

/**
 * HTML 处理工具类
 */
public class HTMLUtil {

    /**
     * 去掉 HTML 标签，null 返回 ""
     */
    public static String delHTMLTag(String htmlStr) {
        if (htmlStr == null)
            return "";
        return htmlStr.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "")
                .replaceAll("<[^>]*>", "");
    }
}
