/*
 * Shared HTML tag strings used to wrap viewer output.
 */
package com.nordedex.plugins.textviewer;

class HtmlTags {
    public static final String HTML_START = "<html>";
    public static final String HTML_END = "</html>";
    public static final String SPAN_FORMAT = "<span%s>";
    public static final String SPAN_WHITESPACE = "<span style=\"white-space:pre; font-family: monospace; font-size:12px\">";
    /**
     * Formatting with an empty attribute string gives a bare span tag; unlike the other tags this
     * field is not final and can be reassigned.
     */
    public static String spanOpen = String.format(SPAN_FORMAT, "");
    public static final String SPAN_CLOSE = "</span>";
    public static final String PRE_OPEN = "<pre>";
    public static final String PRE_CLOSE = "</pre>";
    public static final String BODY_START = "<body>";
    public static final String BODY_END = "</body>";
}
