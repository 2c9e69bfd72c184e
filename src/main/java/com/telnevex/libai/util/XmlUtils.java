/*
 * Parses an XML stream into an object with XStream, returning null for a null stream or on any
 * failure.
 */
package com.telnevex.libai.util;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;

/**
 * XML 转换工具类
 */
public class XmlUtils {

    /**
     * 将 XML 流转换为对象，失败时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T toBean(Class<T> type, InputStream is) {
        if (is == null)
            return null;
        try {
            XStream xstream = new XStream();
            // Reads the XStream annotations on type so that its aliases apply to the root element.
            xstream.processAnnotations(type);
            // Types whose class names fall under this package pattern are permitted for
            // deserialization.
            xstream.allowTypesByWildcard(new String[]{"com.telnevex.libai.**"});
            return (T) xstream.fromXML(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
