/*
 * Merges several HTML fragments into one document, with the bodies joined by a horizontal rule.
 * Each call to add strips the outer html, head and body tags from one fragment and stores the
 * body. These tags are matched case-insensitively, but only in their bare form without attributes.
 * add also compares the fragment's head text with the heads already seen. build then wraps the
 * joined bodies: it reuses the shared head when every fragment had the same one, falls back to the
 * standard application head when they differ, and emits no head when none had one.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines HTML strings to a single HTML string, keeping the head only if all heads are the same.
 */
class HtmlCombiner {

    /**
     * Placed between consecutive bodies by build; callers budgeting the combined length count its
     * five characters once per added fragment.
     */
    public static final String SEPARATOR = "<hr/>";
    /**
     * Head text shared by every fragment added so far. It is null until the first add, and the
     * empty string stands for "no head", so a headless fragment conflicts with an earlier
     * non-empty head.
     */
    private String headHtml = null;
    /**
     * Once set it stays set, and later heads are no longer compared.
     */
    private boolean hasConflictingHead = false;
    private List<String> bodies = new ArrayList<String>();

    private static final String HTML_OPEN = "<html>";
    private static final String HTML_CLOSE = "</html>";
    private static final String HEAD_OPEN = "<head>";
    private static final String HEAD_CLOSE = "</head>";
    private static final String BODY_OPEN = "<body>";
    private static final String BODY_CLOSE = "</body>";

    /**
     *
     * @param html A string with the format:<br/>
     *        <code>&lt;html&gt;&lt;head&gt;[some head data]&lt;/head&gt;&lt;body&gt;[some body data]&lt;/body&gt;&lt;/html&gt;</code><br/>
     *        The html, head and body parts are optional.
     */
    void add(String html) {
        if (html == null) {
            return;
        }
        html = html.trim();
        String htmlLower = html.toLowerCase();

        if (htmlLower.startsWith(HTML_OPEN)) {
            int start = HTML_OPEN.length();
            int end = html.length();
            if (htmlLower.endsWith(HTML_CLOSE)) {
                end -= HTML_CLOSE.length();
            }
            html = html.substring(start, end);
            htmlLower = htmlLower.substring(start, end);
        }

        if (htmlLower.startsWith(HEAD_OPEN)) {
            int end = htmlLower.indexOf(HEAD_CLOSE);
            if (end == -1) {
                end = htmlLower.length();
            }

            if (!hasConflictingHead) {
                int start = HEAD_OPEN.length();
                String headText = html.substring(start, end);
                if (headHtml == null) {
                    headHtml = headText;
                } else if (!headHtml.equals(headText)) {
                    hasConflictingHead = true;
                }
            }
            // without a closing head tag the whole remainder is the head
            int start = Math.min(end + HEAD_CLOSE.length(), html.length());
            html = html.substring(start);
            htmlLower = htmlLower.substring(start);
        } else if (!hasConflictingHead){
            if (headHtml == null) {
                headHtml = "";
            } else if (!headHtml.equals("")) {
                hasConflictingHead = true;
            }
        }

        if (htmlLower.startsWith(BODY_OPEN)) {
            int end = html.length();
            if (htmlLower.endsWith(BODY_CLOSE)) {
                end -= BODY_CLOSE.length();
            }
            int start = BODY_OPEN.length();
            html = html.substring(start, end);
        }
        bodies.add(html);
    }

    /**
     * Returns null when nothing was added. If every fragment lacked a head, only the body element
     * is returned, with no html wrapper.
     */
    String build() {
        if (bodies.isEmpty()) {
            return null;
        }
        String bodyHtml = BODY_OPEN + StringUtilities.join(SEPARATOR, bodies) + BODY_CLOSE;
        if (hasConflictingHead) {
            return HTML_OPEN + GuiUtilities.getHtmlHead() + bodyHtml + HTML_CLOSE;
        } else if (!"".equals(headHtml)) {
            return HTML_OPEN + HEAD_OPEN + headHtml + HEAD_CLOSE + bodyHtml + HTML_CLOSE;
        } else {
            return bodyHtml;
        }
    }

    /**
     * Counts the six tags (39 characters) plus the standard head, which is the wrapper build adds
     * in the conflicting case; the factory starts its length budget from this value.
     */
    public static int wrapperLength() {
        return BODY_OPEN.length() + BODY_CLOSE.length() + HTML_OPEN.length() +
                HTML_CLOSE.length() + HEAD_OPEN.length() + HEAD_CLOSE.length() + GuiUtilities.getHtmlHead().length();
    }
}
