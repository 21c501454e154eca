/*
 * Holds the literal HTML tag strings that the exporter joins around rich-text output; SPAN_FORMAT
 * takes an attribute string, so " class=\"hlt\"" gives <span class="hlt">.
 */
package com.nordedex.plugins.textviewer;

class HtmlTags {
    public static final String HTML_OPEN = "<html>";
    public static final String HTML_CLOSE = "</html>";

    public static final String SPAN_FORMAT = "<span%s>";
    public static final String SPAN_PLAIN_OPEN = "<span style=\"white-space:pre; font-family: monospace; font-size:12\">";
    /**
     * Formatting with an empty attribute gives a bare <span>.
     */
    public static String SPAN_OPEN = String.format(SPAN_FORMAT, "");
    public static final String SPAN_CLOSE = "</span>";
    public static final String PRE_OPEN = "<pre>";
    public static final String PRE_CLOSE = "</pre>";
    public static final String BODY_OPEN = "<body>";
    public static final String BODY_CLOSE = "</body>";
}
