package com.tellalin.app.pokktsdk.util;

/**
 * String checks shared by the SDK.
 */
public final class TextUtil {
    private TextUtil() {}

    /**
     * True when the text is neither null nor empty.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
