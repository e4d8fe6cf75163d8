/*
 * Reads one setting from the XML file in the app's assets. It pull-parses the file and returns the
 * text inside the first property element whose name attribute equals the key. A missing asset, a
 * parse error or no match gives the caller's default, and the stream is closed in finally either
 * way. The nested ConfigKey holds key names for use as that key.
 */
package com.welnoria.fire.utils;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <pre>
 *
 * 读取配置项的工具类
 *
 * </pre>
 */
public class ConfigUtils {

    private static final String TAG = "ConfigUtils";
    private static final String CONFIG_PATH = "cyhd_config.xml";

    private static final String CONFIG_KEY_NAME = "name";
    private static final String CONFIG_TAG_NAME = "property";

    /**
     * @param context
     * @param key cyhd_config.xml中property标签的name属性值，返回其标签对内的值
     * @param defValue 未找到时返回的默认值
     */

    public static String getValueByProperty(Context context, String key, String defValue) {

        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_PATH);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (CONFIG_TAG_NAME.equals(parser.getName())) {
                        // 获取标签的name属性值
                        String keyValue = parser.getAttributeValue(null, CONFIG_KEY_NAME);
                        if (keyValue.equals(key)) {
                            // 获取标签对内的值
                            String value = parser.nextText();
                            LoggerTool.d(TAG, key + "  :" + value);
                            return value;
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return defValue;
    }

    /**
     * An inner class holding only compile-time constants, so ConfigUtils.ConfigKey.CHANNEL_ID can
     * be read without any instance.
     */
    public class ConfigKey {
        public static final String CHANNEL_ID = "cyhd_channel_id";
        public static final String BUGLY_ID = "bugly_id";
    }

}
