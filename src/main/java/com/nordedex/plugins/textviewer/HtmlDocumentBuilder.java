/*
 * Merges HTML snippets into one document: each snippet has its html wrapper, head and leading body
 * tag stripped, and its body text is kept in order of addition. The first snippet's head is
 * remembered, and if a later one brings a different head, or one has a head and another none,
 * toHtml falls back to the host's generic head. toHtml joins the bodies with horizontal rules.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines several HTML fragments into one document, keeping a shared head where possible.
 */
class HtmlDocumentBuilder {
    public static final String HR_SEPARATOR = "<hr/>";
    private String head = null;
    private boolean headDiffers = false;
    private List<String> bodies = new ArrayList<String>();

    private static final String HTML_OPEN = "<html>";
    private static final String HTML_CLOSE = "</html>";
    private static final String HEAD_OPEN = "<head>";
    private static final String HEAD_CLOSE = "</head>";
    private static final String BODY_OPEN = "<body>";
    private static final String BODY_CLOSE = "</body>";

    HtmlDocumentBuilder() {
        super();
    }

    void addContent(String htmlText) {
        if(htmlText == null) {
            return;
        }
        String origText = htmlText.trim();
        // Tags are matched on a lower-cased copy so that upper-case forms are found, while the
        // kept text is cut from origText to preserve its case.
        htmlText = origText.toLowerCase();

        if(htmlText.startsWith(HTML_OPEN)) {
            int startIndex = HTML_OPEN.length();
            int endIndex = origText.length();
            if(htmlText.endsWith(HTML_CLOSE)) {
                endIndex -= HTML_CLOSE.length();
            }
            origText = origText.substring(startIndex, endIndex);
            htmlText = htmlText.substring(startIndex, endIndex);
        }

        if(htmlText.startsWith(HEAD_OPEN)) {
            // Without a closing tag, everything after the opening head tag is taken as the head.
            int headClose = htmlText.indexOf(HEAD_CLOSE);
            if(headClose == -1) {
                headClose = htmlText.length();
            }
            // Once heads are known to differ, no further comparison is needed.
            if(!headDiffers) {
                String headString = origText.substring(HEAD_OPEN.length(), headClose);
                if(head == null) {
                    head = headString;
                } else if(!head.equals(headString)) {
                    headDiffers = true;
                }
            }
            int deleteUpTo = headClose + HEAD_CLOSE.length();
            origText = origText.substring(deleteUpTo);
            htmlText = htmlText.substring(deleteUpTo);
        } else if(!headDiffers) {
            if (head == null) {
                head = "";
            } else if (!head.equals("")) {
                headDiffers = true;
            }
        }

        // Only a body tag at the very start is stripped; any text before it, such as whitespace
        // left after the head, keeps the body tags in the stored text.
        if(htmlText.startsWith(BODY_OPEN)) {
            int endIndex = origText.length();
            if(htmlText.endsWith(BODY_CLOSE)) {
                endIndex -= BODY_CLOSE.length();
            }
            origText = origText.substring(BODY_OPEN.length(), endIndex);
        }

        bodies.add(origText);
    }

    /**
     * DO NOT ASSUME THIS WILL PRODUCE A VALID HTML DOCUMENT
     *
     * @return the combination of all the content that has been added in a sensible way
     */
    String toHtml() {
        // Returns null, not an empty document, when nothing was added.
        if(bodies.isEmpty()) {
            return null;
        }
        String body = BODY_OPEN + StringUtilities.join(HR_SEPARATOR, bodies) + BODY_CLOSE;

        if(headDiffers) {
            // Differing heads are replaced by the host's standard head rather than any of the
            // added ones.
            return HTML_OPEN + GuiUtilities.getHtmlHead() + body + HTML_CLOSE;
        } else if(!"".equals(head)) {
            return HTML_OPEN + HEAD_OPEN + head + HEAD_CLOSE + body + HTML_CLOSE;
        } else {
            // When no snippet had a head, only the body element is returned, with no html wrapper.
            return body;
        }
    }

    /**
     * Counts the characters the wrapper tags may add around the joined bodies, using the generic
     * head's length; separators between bodies are not counted.
     */
    public static int tagOverhead(){
        return BODY_OPEN.length() + BODY_CLOSE.length() + HTML_OPEN.length() + HTML_CLOSE.length() + HEAD_OPEN.length() + HEAD_CLOSE.length() + GuiUtilities.getHtmlHead().length();
    }
}
