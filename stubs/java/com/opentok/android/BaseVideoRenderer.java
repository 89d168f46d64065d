// Stand-in for the OpenTok Android SDK's video renderer (no video frames here): keeps the style
// settings the app gives it.
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final Map<String, String> styles = new HashMap<String, String>();

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }
}
