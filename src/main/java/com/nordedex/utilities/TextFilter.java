package com.nordedex.utilities;

/**
 * Cleans text typed or pasted into a text component.
 */
public class TextFilter {
    private TextFilter() {
    }

    /**
     * @return the text without control characters other than tab and line breaks (null stays null)
     */
    public static String filter(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) || c == '\t' || c == '\n' || c == '\r') {
                result.append(c);
            }
        }
        return result.toString();
    }
}
